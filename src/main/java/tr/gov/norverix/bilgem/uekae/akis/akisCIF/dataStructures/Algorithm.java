/*
 * Signature, padding and hash schemes taken by the sign, decrypt and authenticate commands.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

public enum Algorithm {
	ISO_9796_2_S_1, ISO_9796_2_S_2, SHA_1, SHA_256, PKCS_1_5, PKCS_PSS, OAEP
}
