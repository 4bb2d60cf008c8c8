/*
 * Static helpers that convert between byte arrays, hex strings and character strings, plus small
 * BER-TLV, bit and byte-array routines for card data. Two pieces of static state are shared:
 * initHex, which three methods parse into element 0 of a new array before their loop overwrites
 * it, and the public flag. Where flag is false, hexBytetoHexString and GetBerLen stop at the first
 * matching case. Where it is true, later cases also run and append to or replace the result.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions;

public class Conversions {
	/**
	 * False by default; see the overview for how it changes the branch chains.
	 */
	public static boolean flag;
	private static final String initHex;
	static {
		String encoded;
		String decoded;
		char[] encChars;
		encoded = "";
		encChars = encoded.toCharArray();
		int cnt = 0;
		while (cnt < encChars.length) {
			final int n = cnt % 5;
			encChars[cnt] = (char) (encChars[cnt]
					^ (n == 0 ? 97 : n == 1 ? 88 : n == 2 ? 47
							: n == 3 ? 72 : 'r'));
			cnt++;
		}
		decoded = new String(encChars).intern();
		initHex = decoded;
	}

	public static String hexBytetoHexString(final byte[] data) {
		String result = "";
		if (data == null) {
			return result;
		}
		// Integer.toHexString sign-extends negative bytes: (byte)0xA5 gives "ffffffa5", and
		// substring(6, 8) keeps "a5". 0x05 gives "5", which is padded to "05".
		for (int i = 0; i < data.length; i++) {
			String digit = Integer.toHexString(data[i]);
			if (digit.length() == 1) {
				result += "0" + digit;
				if (!Conversions.flag) {
					continue;
				}
			}
			if (digit.length() > 2) {
				digit = digit.substring(6, 8);
				result += digit;
				if (!Conversions.flag) {
					continue;
				}
			}
			result += digit;
		}
		return result;
	}

	public static String hexBytetoHexString(final byte data) {
		String result = "";
		String digit = Integer.toHexString(data);
		if (digit.length() == 1) {
			result += "0" + digit;
			if (!Conversions.flag) {
				return result;
			}
		}
		if (digit.length() > 2) {
			digit = digit.substring(6, 8);
			result += digit;
			if (!Conversions.flag) {
				return result;
			}
		}
		result += digit;
		return result;
	}

	public static String hexBytetoPrintableString(final byte[] data,
			boolean ff_is_last) {
		String result = "";
		if (data.length < 0) {
			return null;
		}
		for (int i = 0; i < data.length; i++) {
			if (data[i] == -1 && ff_is_last) {
				break;
			}
			String digit = ".";
			// Only bytes 32 to 126 are shown as characters; every other byte, including negative
			// ones, becomes ".". For example, {0x41, 0x0A} gives "A.".
			if (data[i] > 31 && data[i] < 127) {
				digit = String.valueOf((char) data[i]);
			}
			result += digit;
		}
		return result;
	}

	public static String hexBytetoAsciiString(final byte[] data,
			boolean ff_is_last) {
		String result = "";
		if (data.length < 0) {
			return null;
		}
		for (int i = 0; i < data.length; i++) {
			result += String.valueOf((char) data[i]);
		}
		return result;
	}

	public static byte[] hexStringtohexByte(final String data) {
		final byte[] number = new byte[data.length() / 2];
		number[0] = Byte.parseByte(Conversions.initHex, 16);
		// Reads two hex digits per byte and ignores an odd trailing digit, so "0A1" gives {0x0A}.
		for (int i = 0; i < data.length() / 2; i++) {
			number[i] = (byte) Integer.parseInt(
					data.substring(i * 2, (i * 2) + 2), 16);
		}
		return number;
	}

	public static String asciiStrtoHexStr_v10PIN(final String strnumber) {
		final byte[] number = new byte[strnumber.length()];
		number[0] = Byte.parseByte(Conversions.initHex, 16);
		for (int i = 0; i < strnumber.length(); i++) {
			number[i] = (byte) (strnumber.charAt(i) - '0');
		}
		return Conversions.hexBytetoAsciiString(number, false);
	}

	public static String hexStringtoAsciiString(final String data) {
		if (data == "") {
			return "";
		}
		// For example, "41420A" gives {0x41,0x42,0x0A} and then "AB.".
		final byte[] number = new byte[data.length() / 2];
		for (int i = 0; i < data.length() / 2; i++) {
			number[i] = (byte) Integer.parseInt(
					data.substring(i * 2, (i * 2) + 2), 16);
		}
		return Conversions.hexBytetoPrintableString(number, false);
	}

	public static String asciiStringtoHexString(final String strnumber) {
		if ("".equals(strnumber)) {
			return "";
		}
		final byte[] number = new byte[strnumber.length()];
		number[0] = Byte.parseByte(Conversions.initHex, 16);
		for (int i = 0; i < strnumber.length(); i++) {
			// Keeps only the low 8 bits of each char, so "AB" gives "4142".
			number[i] = (byte) strnumber.charAt(i);
		}
		return Conversions.hexBytetoHexString(number);
	}

	public static String asn1encoder(final byte[] tlv) {
		if (tlv == null) {
			return null;
		}
		// For tag 0x02, skips the tag and its one-byte length and hex-encodes the rest:
		// {02,02,01,00} gives "0100".
		if (tlv[0] != 2) {
			return Conversions.hexBytetoHexString(tlv);
		}
		if (tlv[0] == 2) {
			final byte[] value = new byte[tlv.length - 2];
			System.arraycopy(tlv, 2, value, 0, tlv.length - 2);
			return Conversions.hexBytetoHexString(value);
		}
		return null;
	}

	public static byte[] asn1BerTlvDecoder(final byte[] buffer, final byte tag) {
		boolean found = false;
		int i = 0;
		byte[] arrayValue = null;
		// Tags are one byte long, and the loop ends only by returning, so the caller must make
		// sure the tag is present in buffer.
		while (!found) {
			if (buffer[i] == tag) {
				found = true;
			}
			// Long-form lengths: 81 C8 is 200 with the value after three header bytes; 82 01 2C is
			// 300 with the value after four.
			if (buffer[i + 1] == (byte) 0x81
					|| buffer[i + 1] == (byte) 0x82) {
				if (buffer[i + 1] == (byte) 0x81) {
					final int length2 = buffer[i + 2] & 0xFF;
					if (found) {
						arrayValue = new byte[length2];
						System.arraycopy(buffer, i + 3, arrayValue,
								0, length2);
						return arrayValue;
					}
					i += 3 + length2;
				} else {
					final int length2 = ((buffer[i + 2] & 0xFF) * 256) + (buffer[i + 3] & 0xFF);
					if (found) {
						arrayValue = new byte[length2];
						System.arraycopy(buffer, i + 4, arrayValue,
								0, length2);
						return arrayValue;
					}
					i += 4 + length2;
				}
			} else {
				// Short form: the byte itself is the length.
				final byte length2 = buffer[i + 1];
				if (found) {
					arrayValue = new byte[length2];
					System.arraycopy(buffer, i + 2, arrayValue,
							0, length2);
					return arrayValue;
				}
				i += 2 + length2;
			}
		}
		return null;
	}

	public static String padLeft(final String str, final char padChar,
			int length) {
		String outputStr = "";
		// padLeft("7", '0', 3) gives "007"; a string already at or over length is returned as it
		// is.
		length -= str.length();
		if (length < 0) {
			length = 0;
		}
		for (int i = 0; i < length;) {
			outputStr += padChar;
			i++;
		}
		return outputStr + str;
	}

	public static String padRight(final String str, final char c, int length) {
		String outputStr = "";
		outputStr += str;
		// padRight("7", ' ', 3) gives "7  "; a longer string is left untouched.
		length -= str.length();
		if (length < 0) {
			length = 0;
		}
		for (int i = 0; i < length; i++) {
			outputStr += c;
		}
		return outputStr;
	}

	public static byte[] integerToByteArray(final int value) {
		// Big-endian: 0x01020304 gives {1,2,3,4}.
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16),
				(byte) (value >>> 8), (byte) value };
	}

	public static byte[] createTLV(final byte[] TAG, final byte[] value) {
		// Layout is the tag bytes, one length byte, then the value: tag {0x5A} with value {1,2}
		// gives {5A,02,01,02}.
		final byte[] TLVDATA = new byte[value.length + TAG.length + 1];
		System.arraycopy(TAG, 0, TLVDATA, 0, TAG.length);
		TLVDATA[TAG.length] = (byte) value.length;
		System.arraycopy(value, 0, TLVDATA, TAG.length + 1, value.length);
		return TLVDATA;
	}

	public static boolean[] byteTobitArray(final byte b) {
		final boolean[] bitArray = new boolean[8];
		for (int i = 0; i < 8; i++) {
			// Index 0 holds the least significant bit, so 0x05 gives true, false, true, then false
			// for the rest.
			bitArray[i] = ((b & (1 << i)) != 0);
		}
		return bitArray;
	}

	public static byte bitArraytoByte(final boolean[] bitArray) {
		byte b = 0;
		for (int i = 0; i < 8; i++) {
			// Bit i adds 2^i; bit 7 adds 128, which wraps to -128 in a byte, so all bits set gives
			// -1.
			b += (byte) ((bitArray[i] ? 1 : 0) * Math.pow(2.0, i));
		}
		return b;
	}

	public static byte[] asciiStringtoHexArray(final String strValue) {
		// Returns null rather than an empty array for "".
		if ("".equals(strValue)) {
			return null;
		}
		final byte[] number = new byte[strValue.length()];
		for (int i = 0; i < strValue.length(); i++) {
			number[i] = (byte) strValue.charAt(i);
		}
		return number;
	}

	public static byte[] xor(final byte[] in, final byte[] key) {
		final byte[] out = new byte[in.length];
		for (int i = 0; i < in.length; i++) {
			// key must be at least as long as in; any extra key bytes are ignored.
			out[i] = (byte) (in[i] ^ key[i]);
		}
		return out;
	}

	public static byte[] GetBerLen(final int nLen) {
		byte[] nLen_asn1_enc;
		// Length forms: under 128 is one byte, under 256 is 0x81 plus one byte, otherwise 0x82
		// plus two bytes, so 300 gives {82,01,2C}.
		if (nLen < 128) {
			nLen_asn1_enc = new byte[1];
			nLen_asn1_enc[0] = (byte) nLen;
			if (!Conversions.flag) {
				return nLen_asn1_enc;
			}
		}
		if (nLen < 256) {
			nLen_asn1_enc = new byte[2];
			nLen_asn1_enc[0] = (byte) 129;
			nLen_asn1_enc[1] = (byte) nLen;
			if (!Conversions.flag) {
				return nLen_asn1_enc;
			}
		}
		nLen_asn1_enc = new byte[3];
		nLen_asn1_enc[0] = (byte) 130;
		nLen_asn1_enc[1] = (byte) (nLen >> 8);
		nLen_asn1_enc[2] = (byte) nLen;
		return nLen_asn1_enc;
	}

	public static byte[] MultiplyBy2(final byte[] pData) {
		int nCarry = 0;
		// Shifts the whole array left by one bit as a big-endian number, in place, moving from the
		// last byte back. Each byte takes the top bit of the byte after it, and the top bit of
		// pData[0] is dropped, so {0x01,0x80} gives {0x03,0x00}.
		for (int i = pData.length; i > 0; --i) {
			final int nextCarry = ((pData[i - 1] & 0x80) == 0x80) ? 1 : 0;
			pData[i - 1] <<= 1;
			pData[i - 1] |= (byte) nCarry;
			nCarry = nextCarry;
		}
		return pData;
	}

}
