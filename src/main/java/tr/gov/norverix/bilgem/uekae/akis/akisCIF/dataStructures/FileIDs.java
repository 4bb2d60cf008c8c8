/*
 * Holds the MF file identifier as the two bytes 3F 00.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

public class FileIDs {

	public static final byte[] MF = { 0x3F, 0x00 };
}
