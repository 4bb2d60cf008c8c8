package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * Access rule data of a file or security data object: the value of its A1
 * tag, in compact or expanded form. May be null when the card sent none.
 */
public class ARR {

	private final byte[] data;

	public ARR(byte[] data) {
		this.data = data;
	}

	public byte[] toByteArray() {
		return data;
	}
}
