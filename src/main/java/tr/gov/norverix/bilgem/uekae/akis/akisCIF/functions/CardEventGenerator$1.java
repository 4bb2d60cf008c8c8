package tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions;

import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

class CardEventGenerator$1 implements Runnable {

    @Override
    public void run() {
        CardTerminals terminalList = TerminalFactory.getDefault()
                .terminals();
        List<CardTerminal> terminals = null;
        for (;;) {
            try {
                terminalList.waitForChange();

                // Check changes.
                terminals = terminalList
                        .list(CardTerminals.State.CARD_REMOVAL);
                for (CardTerminal terminal : terminals) {
                    for (SmartCardEventListener listener : CardEventGenerator.a) {
                        listener.cardRemoved(terminal);
                    }
                }

                terminals = terminalList
                        .list(CardTerminals.State.CARD_ABSENT);
                for (CardTerminal terminal : terminals) {
                    for (SmartCardEventListener listener : CardEventGenerator.a) {
                        listener.cardAbsent(terminal);
                    }
                }

                terminals = terminalList
                        .list(CardTerminals.State.CARD_INSERTION);
                for (CardTerminal terminal : terminals) {
                    for (SmartCardEventListener listener : CardEventGenerator.a) {
                        listener.cardInserted(terminal);
                    }
                }

                terminals = terminalList
                        .list(CardTerminals.State.CARD_PRESENT);
                for (CardTerminal terminal : terminals) {
                    for (SmartCardEventListener listener : CardEventGenerator.a) {
                        listener.cardPresent(terminal);
                    }
                }
            }
            catch (CardException e) {
                // terminate
                break;
            }
        }
    }
}
