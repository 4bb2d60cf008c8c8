/*
 * Stand-in for a PC/SC card reader and card, for machines that have neither.
 * It is no card: it answers each command with the next reply it was given and
 * keeps every command it received.
 */
package standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * A card that answers each command APDU with the next reply of its list
 * (status word included), with 90 00 once the list is empty, and keeps every
 * command APDU it received, in order.
 */
public class StandInCard extends Card {

    private final ATR atr;
    private final Deque<byte[]> replies = new ArrayDeque<byte[]>();
    private final List<byte[]> received = new ArrayList<byte[]>();
    private final CardChannel channel = new StandInChannel(this);
    private String protocol;
    private boolean connected;

    /** A card with the given ATR and replies, all in hex. */
    public StandInCard(String atrHex, String... replyHex) {
        atr = new ATR(hex(atrHex));
        for (String reply : replyHex) {
            addReply(reply);
        }
    }

    /** Adds a reply (hex, status word included) to the end of the list. */
    public synchronized void addReply(String replyHex) {
        replies.add(hex(replyHex));
    }

    /** The command APDUs received so far, in order. */
    public synchronized List<byte[]> received() {
        return new ArrayList<byte[]>(received);
    }

    synchronized ResponseAPDU answer(CommandAPDU command) {
        if (!connected) {
            throw new IllegalStateException("Card has been disconnected");
        }
        received.add(command.getBytes());
        byte[] reply = replies.poll();
        return new ResponseAPDU(reply == null ? new byte[] { (byte) 0x90, 0x00 } : reply);
    }

    synchronized void connect(String protocol) {
        this.protocol = protocol;
        connected = true;
    }

    @Override
    public ATR getATR() {
        return atr;
    }

    @Override
    public String getProtocol() {
        return protocol;
    }

    @Override
    public CardChannel getBasicChannel() {
        return channel;
    }

    @Override
    public CardChannel openLogicalChannel() throws CardException {
        throw new CardException("The stand-in card has no logical channels");
    }

    @Override
    public void beginExclusive() {
    }

    @Override
    public void endExclusive() {
    }

    @Override
    public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
        throw new CardException("The stand-in reader takes no control commands");
    }

    @Override
    public synchronized void disconnect(boolean reset) {
        connected = false;
    }

    /** Bytes of a hex string; spaces are passed over. */
    public static byte[] hex(String hex) {
        String digits = hex.replaceAll("\\s", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
