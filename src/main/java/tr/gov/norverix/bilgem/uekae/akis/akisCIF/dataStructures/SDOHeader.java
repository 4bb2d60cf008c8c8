/*
 * Holds the header fields of a security data object and fills them by parsing its byte encoding.
 * CreateHeaderFromSDO checks a six-byte prefix and picks a key type from byte 1. It takes the key
 * ID from byte 2, then walks the rest as tag, one-byte length and value entries, storing each
 * recognised value into a public field. Try counts are kept only for symmetric and PIN types, and
 * the non-repudiation flag only for private RSA. Fields whose tags are absent keep their earlier
 * values.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

public class SDOHeader
{

    public byte keyID;
    public byte[] name;
    public int maxTryCount;
    public int remTryCount;
    public int maxUsageCount;
    public int remUsageCount;
    public int nonRepFlag;
    public int len;
    public ARR access;
    public byte[] berTLVInfo;
    public byte[] info;

    public SDOHeader()
    {
        keyID = 0;
        name = null;
        maxTryCount = 0;
        remTryCount = 0;
        maxUsageCount = 0;
        remUsageCount = 0;
        // Here -1 marks nonRepFlag and len as absent; SymmetricKey omits tag 0x80 when len is -1.
        nonRepFlag = -1;

        len = -1;

        access = null;
        berTLVInfo = null;
        info = null;
    }

    /**
     * remTryCount and remUsageCount are not parameters and stay at 0.
     */
    public SDOHeader(byte keyID, byte[] name, int maxTryCount, int maxUsageCount, int nonRepFlag, int len, ARR access, byte[] berInfo, byte[] info)
    {
        this.keyID = keyID;
        this.name = name;
        this.maxTryCount = maxTryCount;
        this.maxUsageCount = maxUsageCount;
        this.nonRepFlag = nonRepFlag;
        this.len = len;
        this.access = access;
        this.berTLVInfo = berInfo;
        this.info = info;
    }

    public void CreateHeaderFromSDO(byte[] sdo)
    {
        KeyType myKeyType;
        int i;

        // The prefix bytes read at indexes 1, 2 and 4 must exist before the entry walk starts at
        // index 6; bytes 0, 3 and 5 are never checked.
        if (sdo == null || sdo.length < 6) throw new RuntimeException(message);
        if (sdo[1] == (byte)0x8A) myKeyType = KeyType.SYMMETRIC;
        else if (sdo[1] == (byte)0x90) myKeyType = KeyType.PRIVATE_RSA;
        else if (sdo[1] == (byte)0xA0) myKeyType = KeyType.PUBLIC_RSA;
        else if (sdo[1] == (byte)0x81) myKeyType = KeyType.PIN;
        else throw new RuntimeException(message);

        // The entry walk runs to the end of the array, not to a length held in the prefix.
        if (sdo[4] != (byte)0xA0) throw new RuntimeException(message);
        this.keyID = sdo[2];
        i = 6;
        while (i < sdo.length)
        {
            // Each tag needs a following length byte, so a lone trailing tag is rejected.
            if (i + 1 >= sdo.length) throw new RuntimeException(message);
            int tlvLen = sdo[i + 1] & 0xFF;
            // The value must fit in the remaining bytes: with 10 bytes and i = 6, tlvLen may be at
            // most 2.
            if (tlvLen > sdo.length - i - 2) throw new RuntimeException(message);
            switch (sdo[i])
            {
                case (byte)0x84:
                    name = new byte[tlvLen];
                    System.arraycopy(sdo, i + 2, name, 0, tlvLen);
                    break;

                case (byte)0x9A:
                    if (tlvLen < 1) throw new RuntimeException(message);
                    // The byte is sign-extended, so a stored 0xFF reads back as -1, the value
                    // SymmetricKey rejects for maxTryCount.
                    if (myKeyType == KeyType.SYMMETRIC || myKeyType == KeyType.PIN)
                        maxTryCount = sdo[i + 2];
                    break;

                case (byte)0x9B:
                    if (tlvLen < 1) throw new RuntimeException(message);
                    if (myKeyType == KeyType.SYMMETRIC || myKeyType == KeyType.PIN)
                        remTryCount = sdo[i + 2];
                    break;

                case (byte)0x9C:
                    if (tlvLen < 2) throw new RuntimeException(message);
                    // Big-endian two bytes, for example 0x01 0x2C gives 300; value bytes past the
                    // second are ignored.
                    maxUsageCount = (sdo[i + 2] & 0xFF) * 256 + (sdo[i + 3] & 0xFF);
                    break;

                case (byte)0x9D:
                    if (tlvLen < 2) throw new RuntimeException(message);
                    remUsageCount = (sdo[i + 2] & 0xFF) * 256 + (sdo[i + 3] & 0xFF);
                    break;

                case (byte)0x9E:
                    if (tlvLen < 1) throw new RuntimeException(message);
                    // Sign-extended like the try counts.
                    if (myKeyType == KeyType.PRIVATE_RSA)
                        nonRepFlag = sdo[i + 2];
                    break;

                case (byte)0x80:
                    if (tlvLen < 2) throw new RuntimeException(message);
                    len = (sdo[i + 2] & 0xFF) * 256 + (sdo[i + 3] & 0xFF);
                    break;

                case (byte)0xA1:
                    byte[] tmpAcc = new byte[tlvLen];
                    System.arraycopy(sdo, i + 2, tmpAcc, 0, tlvLen);
                    access = new ARR(tmpAcc);
                    break;

                case (byte)0xA5:
                    berTLVInfo = new byte[tlvLen];
                    System.arraycopy(sdo, i + 2, berTLVInfo, 0, tlvLen);

                    break;

                case (byte)0x85:
                    info = new byte[tlvLen];
                    System.arraycopy(sdo, i + 2, info, 0, tlvLen);

                    break;
            }
            // Skips the tag, the length byte and the value, so unknown tags are passed over and a
            // zero-length entry advances by 2.
            i = i + tlvLen + 2;
        }

    }

    private static final String message;

    static {
        char[] chars = "".toCharArray();
        // each character is masked with a repeating five-value key
        for (int k = 0; k < chars.length; k++)
        {
            int mask;
            switch (k % 5)
            {
                case 0:
                    mask = 64;
                    break;
                case 1:
                    mask = 61;
                    break;
                case 2:
                    mask = 91;
                    break;
                case 3:
                    mask = 120;
                    break;
                default:
                    mask = 43;
                    break;
            }
            chars[k] = (char) (chars[k] ^ mask);
        }
        message = new String(chars).intern();
    }

}
