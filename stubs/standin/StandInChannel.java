/*
 * Stand-in for a PC/SC card reader and card, for machines that have neither.
 * It is no card: it answers each command with the next reply it was given and
 * keeps every command it received.
 */
package standin;

import java.nio.ByteBuffer;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * The basic channel of a stand-in card.
 */
class StandInChannel extends CardChannel {

    private final StandInCard card;

    StandInChannel(StandInCard card) {
        this.card = card;
    }

    @Override
    public Card getCard() {
        return card;
    }

    @Override
    public int getChannelNumber() {
        return 0;
    }

    @Override
    public ResponseAPDU transmit(CommandAPDU command) {
        return card.answer(command);
    }

    @Override
    public int transmit(ByteBuffer command, ByteBuffer response) {
        byte[] bytes = new byte[command.remaining()];
        command.get(bytes);
        byte[] answer = card.answer(new CommandAPDU(bytes)).getBytes();
        response.put(answer);
        return answer.length;
    }

    @Override
    public void close() {
        throw new IllegalStateException("The basic channel cannot be closed");
    }
}
