package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * The access rule bytes that a card version writes into the files it creates.
 */
public class FileAccessRules {

	public interface FileAccessRule {
	}

	private final byte[] rules;

	public FileAccessRules(byte rule1, byte rule2, byte rule3, byte rule4) {
		rules = new byte[] { rule1, rule2, rule3, rule4 };
	}
}
