/*
 * Holds a symmetric key made of a 16-byte MAC key and a 16-byte encryption key together with an
 * SDOHeader, and builds byte encodings of it. CreateSDOHeaderList writes the header in the tag
 * layout that CreateHeaderFromSDO reads. With forCIF true it writes full entries, and with forCIF
 * false it adds a 0x4D wrapper, writes tags and lengths without values and appends an 0xA2
 * template giving both key lengths. SDOUpdate builds an 0xA2 template holding one key value chosen
 * by tag. Both fill a fixed buffer, patch length bytes once the end offset is known and return a
 * copy trimmed to it.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

public class SymmetricKey
{

    public SDOHeader header;
    /**
     * Only the three-argument constructor sets the two keys; the other leaves them null.
     */
    private byte[] macKey;
    private byte[] encKey;

    public SymmetricKey()
    {
        this.header = new SDOHeader();
        this.macKey = null;
        this.encKey = null;
    }

    public SymmetricKey(SDOHeader mHdr, byte[] kmac, byte[] kenc)
    {
        this.header = mHdr;
        // The header is stored before this check, and both keys must be exactly 16 bytes; the
        // arrays are kept as given.
        if (kenc == null || kmac == null || (kenc.length != 16 || kmac.length != 16)) throw new RuntimeException(message);
        this.macKey = kmac;
        this.encKey = kenc;
    }

    public byte[] CreateSDOHeaderList(final KeyType mType, final boolean forCIF)
    {
        int i = 0, aclLen = 0;
        byte arrlen;
        // The whole encoding must fit in these 256 bytes.
        byte[] retVal = new byte[256];

        if (encKey == null || macKey == null || header.access == null) throw new RuntimeException(message);
        // Tag 0x9A is always written, so the try count must be known.
        if (header.maxTryCount == -1) throw new RuntimeException(message);

        // The length byte after 0x4D is patched once the end is known.
        if (!forCIF)
        {
            retVal[i++] = 0x4D;
            retVal[i++] = 0x00;
        }
        // Only SYMMETRIC is encoded; any other type reaches the throw at the end.
        if (mType == KeyType.SYMMETRIC)
        {
            retVal[i++] = (byte) 0xBF;
            retVal[i++] = (byte) 0x8A;
            retVal[i++] = header.keyID;
            retVal[i++] = 0x00;
            retVal[i++] = (byte) 0xA0;
            // Records where the 0xA0 length byte sits, index 5 for CIF and 7 otherwise, so it can
            // be filled after the contents.
            arrlen = (byte) i;
            retVal[i++] = 0x00;
            if (header.name != null)
            {
                retVal[i++] = (byte) 0x84;
                retVal[i++] = (byte) header.name.length;
                // Without forCIF the length is still written but the value bytes are not.
                if (forCIF)
                {
                    System.arraycopy(header.name, 0, retVal, i, header.name.length);
                    i += header.name.length;
                }
            }
            retVal[i++] = (byte) 0x9A;
            retVal[i++] = 0x01;
            if (forCIF) retVal[i++] = (byte) header.maxTryCount;

            // A value of -1 omits the entry, while the default 0 is written.
            if (header.maxUsageCount != -1)
            {
                retVal[i++] = (byte) 0x9C;
                retVal[i++] = 0x02;
                if (forCIF)
                {
                    // High byte then low byte, so 300 becomes 0x01 0x2C, matching the decoder.
                    retVal[i++] = (byte) (header.maxUsageCount >> 8);
                    retVal[i++] = (byte) (header.maxUsageCount);
                }
            }
            if (header.len != -1)
            {
                retVal[i++] = (byte) 0x80;
                retVal[i++] = 0x02;
                if (forCIF)
                {
                    retVal[i++] = (byte) (header.len >> 8);
                    retVal[i++] = (byte) (header.len);
                }
            }

            retVal[i++] = (byte) 0xA1;
            // In CIF mode the ARR bytes are copied whole.
            if (forCIF == true)
            {
                aclLen = header.access.toByteArray().length;
                retVal[i++] = (byte) header.access.toByteArray().length;
                System.arraycopy(header.access.toByteArray(), 0, retVal, i, aclLen);
                i += aclLen;
            } else
            {
                // Otherwise an ARR encoding 5 bytes long becomes its first byte followed by 0x03,
                // and any other length becomes a fixed four-byte value.
                if (header.access.toByteArray().length == 5)
                {
                    retVal[i++] = (byte) 0x02;
                    retVal[i++] = header.access.toByteArray()[0];
                    retVal[i++] = 0x03;
                } else
                {
                    retVal[i++] = 0x04;
                    retVal[i++] = (byte) 0xCB;
                    retVal[i++] = 0x03;
                    retVal[i++] = (byte) 0xCC;
                    retVal[i++] = 0x03;
                }
            }

            if (header.berTLVInfo != null)
            {
                retVal[i++] = (byte) 0xA5;
                retVal[i++] = (byte) header.berTLVInfo.length;
                if (forCIF)
                {
                    System.arraycopy(header.berTLVInfo, 0, retVal, i, header.berTLVInfo.length);
                    i += header.berTLVInfo.length;
                }
            }
            if (header.info != null)
            {
                retVal[i++] = (byte) 0x85;
                retVal[i++] = (byte) header.info.length;

                if (forCIF)
                {
                    System.arraycopy(header.info, 0, retVal, i, header.info.length);
                    i += header.info.length;
                }
            }
            // For CIF with no name, usage count or len and a 5-byte ARR, i ends at 16, so this
            // byte becomes 16 - 5 - 1 = 10.
            retVal[arrlen] = (byte) (i - arrlen - 1);

            if (!forCIF)
            {
                retVal[i++] = (byte) 0xA2;
                retVal[i++] = 0x04;
                retVal[i++] = (byte) 0x91;
                retVal[i++] = (byte) encKey.length;
                retVal[i++] = (byte) 0x90;
                retVal[i++] = (byte) macKey.length;
                // Index 1 counts every byte after the 0x4D header, and index 5 counts the bytes
                // after the key ID's trailing byte, which is i - 6.
                retVal[1] = (byte) (i - 2);
                retVal[5] = (byte) (retVal[1] - 4);
            } else
            {
                // In CIF layout index 3 holds the object length: 16 - 4 = 12 in the example above.
                retVal[3] = (byte) (i - 4);
            }
            byte[] result = new byte[i];
            System.arraycopy(retVal, 0, result, 0, i);
            return result;
        }

        throw new RuntimeException(message);
    }

    /**
     * Tag 0x90 carries the MAC key and 0x91 the encryption key; any other mType yields an empty
     * 0xA2 template.
     */
    public byte[] SDOUpdate(final int mType)
    {
        int i = 0;
        byte[] retVal = new byte[512];
        retVal[i++] = (byte) 0xBF;
        retVal[i++] = (byte) 0x8A;
        retVal[i++] = header.keyID;
        retVal[i++] = (byte) 0x00;
        retVal[i++] = (byte) 0xA2;
        retVal[i++] = 0x00;
        if (mType == 0x90)
        {
            retVal[i++] = (byte) 0x90;
            retVal[i++] = (byte) macKey.length;
            System.arraycopy(macKey, 0, retVal, i, macKey.length);
            i += macKey.length;
        } else if (mType == 0x91)
        {
            retVal[i++] = (byte) 0x91;
            retVal[i++] = (byte) encKey.length;
            System.arraycopy(encKey, 0, retVal, i, encKey.length);
            i += encKey.length;
        }
        // With a 16-byte key i is 24, so the template length is 18 and the object length after
        // index 3 is 20.
        retVal[5] = (byte) (i - 6);
        retVal[3] = (byte) (i - 4);
        byte[] result = new byte[i];
        System.arraycopy(retVal, 0, result, 0, i);
        return result;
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
                    mask = 111;
                    break;
                case 1:
                    mask = 72;
                    break;
                case 2:
                    mask = 109;
                    break;
                case 3:
                    mask = 31;
                    break;
                default:
                    mask = 85;
                    break;
            }
            chars[k] = (char) (chars[k] ^ mask);
        }
        message = new String(chars).intern();
    }

}
