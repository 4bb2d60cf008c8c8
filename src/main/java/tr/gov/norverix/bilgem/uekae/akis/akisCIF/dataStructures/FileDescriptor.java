/*
 * Maps each file structure to its descriptor byte; getValue returns it, for example 0x38 for
 * DedicatedFile and 0x01 for Binary.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * File descriptor byte codings of ISO/IEC 7816-4.
 */
public enum FileDescriptor {
	Binary((byte) 0x01), FixedRecord((byte) 0x02), VarRecord((byte) 0x04), FixedCycRecord((byte) 0x06), DedicatedFile((byte) 0x38);

	private final byte value;

	private FileDescriptor(byte value) {
		this.value = value;
	}

	public byte getValue() {
		return value;
	}
}
