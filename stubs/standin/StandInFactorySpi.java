/*
 * Stand-in for a PC/SC card reader and card, for machines that have neither.
 * It is no card: it answers each command with the next reply it was given and
 * keeps every command it received.
 */
package standin;

import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public class StandInFactorySpi extends TerminalFactorySpi {

    public StandInFactorySpi() {
    }

    public StandInFactorySpi(Object params) {
    }

    @Override
    protected CardTerminals engineTerminals() {
        return new StandInTerminals();
    }
}
