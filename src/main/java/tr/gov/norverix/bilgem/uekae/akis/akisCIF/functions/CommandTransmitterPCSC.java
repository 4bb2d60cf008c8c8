/*
 * Sends command APDUs to a smart card in one PC/SC terminal through javax.smartcardio, keeping a
 * single Card and its basic channel in shared fields. The constructor connects through reconnect,
 * which first releases any card already held, then connects with the protocol string from texts
 * and takes exclusive access if requested. transmit passes each command to the channel; on a few
 * recognised failure messages, while a card is still present, it drops exclusive access,
 * reconnects and retries the command once. closeCardTerminal ends exclusive access and disconnects
 * without a reset, ignoring errors from either step.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Smart card command transmitter implementation based on the javax.smartcardio
 * package.
 */
public class CommandTransmitterPCSC implements ICommandTransmitter {
	public Card card;
	public CardChannel channel;
	Thread worker;
	private final CardTerminal terminal;
	private final boolean exclusive;
	/**
	 * Filled by the static initializer: index 3 is the protocol given to connect, and indexes 0 to
	 * 2 are the exception messages that transmit treats as recoverable.
	 */
	private static final String[] texts;
	static {
		String[] strsTmp = new String[4];
		String encoded;
		int state;
		// XOR-decode each stored string in turn
		label: for (encoded = "", state = -1;;) {
			final char[] encChars = encoded.toCharArray();
			int cnt = 0;
			while (cnt < encChars.length) {
				encChars[cnt] ^= (cnt % 5 == 0 ? 85 : cnt % 5 == 1 ? 80
						: cnt % 5 == 2 ? 51 : cnt % 5 == 3 ? 77 : 35);
				cnt++;
			}
			final String decoded = new String(encChars).intern();
			switch (state) {
			case 0: {
				strsTmp[1] = decoded;
				encoded = "";
				state = 1;
				continue label;
			}
			case 1: {
				strsTmp[2] = decoded;
				encoded = "";
				state = 2;
				continue label;
			}
			case 2: {
				strsTmp[3] = decoded;
				break label;
			}
			default: {
				strsTmp[0] = decoded;
				encoded = "";
				state = 0;
				continue label;
			}
			}
		}
		texts = strsTmp;
	}

	public CommandTransmitterPCSC(final CardTerminal terminal,
			final boolean exclusive) throws CardException {
		this.terminal = terminal;
		this.exclusive = exclusive;
		// For a new object channel is still null, so construction always connects and a
		// CardException from connecting reaches the caller.
		if (this.channel == null) {
			this.reconnect();
		}
	}

	private void reconnect() throws CardException {
		// Releases the card from any earlier connection before a new one replaces the card and
		// channel fields.
		closeCardTerminal();
		this.card = this.terminal.connect(CommandTransmitterPCSC.texts[3]);
		if (this.exclusive) {
			this.card.beginExclusive();
		}
		this.channel = this.card.getBasicChannel();
	}

	@Override
	public void closeCardTerminal() {
		if (this.card == null) {
			return;
		}
		if (this.exclusive) {
			try {
				this.card.endExclusive();
			} catch (CardException ex) {
			}
		}
		try {
			// false leaves the card unreset when disconnecting.
			this.card.disconnect(false);
		} catch (CardException ex2) {
		}
	}

	@Override
	public ResponseAPDU transmit(final CommandAPDU command)
			throws CardException {
		try {
			return this.channel.transmit(command);
		} catch (CardException ex) {
			// Only a CardException carrying exactly the texts[0] message is retried; every other
			// one propagates unchanged.
			if (!CommandTransmitterPCSC.texts[0].equals(ex.getMessage())) {
				throw ex;
			}
			// Reconnecting with no card inserted cannot succeed, so the original exception is
			// rethrown.
			if (!this.terminal.isCardPresent()) {
				throw ex;
			}
			if (this.exclusive) {
				try {
					this.card.endExclusive();
				} catch (CardException ex2) {
				}
			}
			this.reconnect();
			// The retry happens once; if it fails, that exception goes to the caller.
			return this.channel.transmit(command);
		} catch (IllegalStateException ex3) {
			// An IllegalStateException matching either stored message gets the same reconnect and
			// single retry.
			if (CommandTransmitterPCSC.texts[2].equals(ex3.getMessage())
					|| CommandTransmitterPCSC.texts[1].equals(ex3.getMessage())) {
				if (!this.terminal.isCardPresent()) {
					throw ex3;
				}
				if (this.exclusive) {
					try {
						this.card.endExclusive();
					} catch (Exception ex4) {
					}
				}
				this.reconnect();
				return this.channel.transmit(command);
			}
			throw ex3;
		}
	}

	@Override
	public int getCommandBufferSize() {
		// Fixed size reported to callers.
		return 244;
	}

	@Override
	public ATR atr() {
		// card is set once construction succeeds, so this returns the ATR of the current
		// connection.
		return this.card.getATR();
	}
}
