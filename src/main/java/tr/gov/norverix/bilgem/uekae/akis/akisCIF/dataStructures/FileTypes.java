package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * The file type bytes of a card version.
 */
public class FileTypes {

	public interface FileType {
	}

	private final byte[] types;

	public FileTypes(byte type1, byte type2, byte type3, byte type4) {
		types = new byte[] { type1, type2, type3, type4 };
	}
}
