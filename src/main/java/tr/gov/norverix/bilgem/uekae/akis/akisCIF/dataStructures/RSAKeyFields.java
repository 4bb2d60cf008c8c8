package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * The components of an RSA key, as the card versions 1.x write them.
 */
public class RSAKeyFields {

	public byte[] public_Exponent;
	public byte[] modBytes;
	public byte[] prime_1;
	public byte[] prime_2;
	public byte[] exponent_1;
	public byte[] exponent_2;
	public byte[] coefficient;
}
