package tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions;

import javax.smartcardio.CardTerminal;

/**
 * Hears cards come and go in the terminals; see CardEventGenerator.
 */
public interface SmartCardEventListener {

    void cardRemoved(CardTerminal terminal);

    void cardAbsent(CardTerminal terminal);

    void cardInserted(CardTerminal terminal);

    void cardPresent(CardTerminal terminal);
}
