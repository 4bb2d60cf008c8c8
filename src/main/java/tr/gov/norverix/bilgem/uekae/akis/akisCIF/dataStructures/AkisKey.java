package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * A key on the card, as listed by getKeyInfos.
 */
public class AkisKey {

	public final byte keyID;
	public final KeyType type;

	public AkisKey(byte keyID, KeyType type) {
		this.keyID = keyID;
		this.type = type;
	}
}
