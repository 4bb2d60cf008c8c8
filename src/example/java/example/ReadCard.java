/*
 * Lists the terminals of the default terminal factory, then works with the first one. It wraps
 * that terminal in a transmitter and lets CIFFactory choose the command set that fits the card. It
 * selects the MF and prints the MF's FID and the card serial as hex, then closes the terminal.
 */
package example;

import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.AbstractAkisCommands;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.CIFFactory;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FCI;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.CommandTransmitterPCSC;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Conversions;

/**
 * Opens the first reader, takes the card's command set, selects the MF and
 * reads the card's serial.
 */
public class ReadCard {

    public static void main(String[] args) throws Exception {
        List<CardTerminal> terminals = TerminalFactory.getDefault().terminals().list();
        for (CardTerminal terminal : terminals) {
            System.out.println("Terminal: " + terminal.getName());
        }
        // Always takes the first terminal in the list; if no terminal is attached, get(0) throws
        // before any card is touched.
        CommandTransmitterPCSC reader = new CommandTransmitterPCSC(terminals.get(0), false);
        AbstractAkisCommands commands = CIFFactory.getAkisCIFInstance(reader);
        System.out.println("Command set: " + commands.getClass().getSimpleName());
        FCI mf = commands.selectMF();
        System.out.println("MF FID: " + Conversions.hexBytetoHexString(mf.getFID()));
        System.out.println("Serial: " + Conversions.hexBytetoHexString(commands.getSerial()));
        reader.closeCardTerminal();
    }
}
