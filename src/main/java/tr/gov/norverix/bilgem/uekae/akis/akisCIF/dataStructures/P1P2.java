/*
 * An immutable pair of APDU parameter bytes P1 and P2, equal to any other pair with the same two
 * bytes.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

public class P1P2 {

	private final byte p1;
	private final byte p2;

	public P1P2(byte p1, byte p2) {
		this.p1 = p1;
		this.p2 = p2;
	}

	public byte getp1() {
		return p1;
	}

	public byte getp2() {
		return p2;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof P1P2))
			return false;
		P1P2 other = (P1P2) obj;
		return p1 == other.p1 && p2 == other.p2;
	}

	@Override
	public int hashCode() {
		// For example, p1 0x9E and p2 0x9A give 0xFFFF9E9A, because p1 sign-extends; equal pairs
		// still hash alike.
		return (p1 << 8) | (p2 & 0xFF);
	}
}
