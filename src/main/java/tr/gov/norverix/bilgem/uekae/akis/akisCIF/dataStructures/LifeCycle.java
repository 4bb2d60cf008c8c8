package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * Life cycle states of the card, with their ISO/IEC 7816-4 codings.
 */
public enum LifeCycle {
	ACTIVATION((byte) 0x03), OPERATION((byte) 0x05);

	private final byte value;

	private LifeCycle(byte value) {
		this.value = value;
	}

	/**
	 * @return the state of the given life cycle byte, null if it is none of them
	 */
	public static LifeCycle getLifeCycle(byte state) {
		for (LifeCycle lifeCycle : values()) {
			if (lifeCycle.value == state)
				return lifeCycle;
		}
		return null;
	}
}
