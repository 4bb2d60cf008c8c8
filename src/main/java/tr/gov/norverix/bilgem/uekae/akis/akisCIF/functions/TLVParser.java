package tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions;

import java.util.Arrays;

/**
 * Reads BER-TLV data with one-byte tags.
 */
public class TLVParser {

	/**
	 * @return the value of the first TLV with the given tag at the top level
	 *         of the data, null when there is none, its value is empty or the
	 *         data is null
	 */
	public static byte[] getTagData(byte[] tlvData, byte tag) {
		if (tlvData == null)
			return null;
		int i = 0;
		while (i + 1 < tlvData.length) {
			byte current = tlvData[i++];
			int length = tlvData[i++] & 0xFF;
			if (length > 0x80) {
				int count = length - 0x80;
				length = 0;
				for (int j = 0; j < count && i < tlvData.length; j++)
					length = (length << 8) | (tlvData[i++] & 0xFF);
			}
			if (current == tag)
				return length == 0 ? null : Arrays.copyOfRange(tlvData, i, Math.min(i + length, tlvData.length));
			i += length;
		}
		return null;
	}
}
