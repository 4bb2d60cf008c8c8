/*
 * Stand-in for a PC/SC card reader and card, for machines that have neither.
 * It is no card: it answers each command with the next reply it was given and
 * keeps every command it received.
 */
package standin;

import java.security.Provider;

/**
 * Offers the TerminalFactory type "StandIn". Registered by stubs/standin.security
 * and chosen with -Djavax.smartcardio.TerminalFactory.DefaultType=StandIn.
 */
public class StandInProvider extends Provider {

    public StandInProvider() {
        super("StandIn", "1.0", "Stand-in PC/SC reader and card");
        put("TerminalFactory.StandIn", StandInFactorySpi.class.getName());
    }
}
