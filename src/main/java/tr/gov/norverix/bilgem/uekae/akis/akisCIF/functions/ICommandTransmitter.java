package tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions;

import javax.smartcardio.ATR;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Carries command APDUs to a card and its answers back.
 */
public interface ICommandTransmitter {

	void closeCardTerminal();

	ResponseAPDU transmit(CommandAPDU command) throws CardException;

	int getCommandBufferSize();

	ATR atr();
}
