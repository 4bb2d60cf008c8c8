package tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The ciphers, MACs, padding and hashes of secure messaging, on the JDK's own
 * providers.
 */
public class Crypto {

	private static final byte[] ZERO_IV = new byte[16];

	private static byte[] cipher(String transformation, String algorithm, byte[] key, byte[] iv, byte[] data,
			boolean encrypt) {
		try {
			Cipher cipher = Cipher.getInstance(transformation);
			int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
			SecretKeySpec keySpec = new SecretKeySpec(key, algorithm);
			if (iv == null)
				cipher.init(mode, keySpec);
			else
				cipher.init(mode, keySpec, new IvParameterSpec(iv));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** 3DES in ECB mode, no padding; the key is K1, K2, K1. */
	public static byte[] triDes(byte[] key, byte[] data, boolean encrypt) {
		return cipher("DESede/ECB/NoPadding", "DESede", key, null, data, encrypt);
	}

	/** 3DES in CBC mode with a zero IV, no padding. */
	public static byte[] triDesCBC(byte[] key, byte[] data, boolean encrypt) {
		return cipher("DESede/CBC/NoPadding", "DESede", key, Arrays.copyOf(ZERO_IV, 8), data, encrypt);
	}

	/**
	 * ISO/IEC 9797-1 MAC algorithm 3 over the data padded by method 2: single
	 * DES CBC under K1, the last block decrypted with K2 and encrypted with K1.
	 */
	public static byte[] retailMacDes(byte[] data, byte[] key) {
		byte[] k1 = Arrays.copyOfRange(key, 0, 8);
		byte[] k2 = Arrays.copyOfRange(key, 8, 16);
		byte[] chained = cipher("DES/CBC/NoPadding", "DES", k1, Arrays.copyOf(ZERO_IV, 8), padData(data, 8), true);
		byte[] last = Arrays.copyOfRange(chained, chained.length - 8, chained.length);
		last = cipher("DES/ECB/NoPadding", "DES", k2, null, last, false);
		return cipher("DES/ECB/NoPadding", "DES", k1, null, last, true);
	}

	/** ISO/IEC 9797-1 padding method 2: 0x80, then zeros to a multiple of the block size. */
	public static byte[] padData(byte[] data, int blockSize) {
		byte[] padded = Arrays.copyOf(data, (data.length / blockSize + 1) * blockSize);
		padded[data.length] = (byte) 0x80;
		return padded;
	}

	/** Removes the padding of padData. */
	public static byte[] unPadData(byte[] data) {
		int end = data.length - 1;
		while (end > 0 && data[end] == 0)
			end--;
		return Arrays.copyOf(data, end);
	}

	/** The digest of the data under the algorithm it is given. */
	public static byte[] computeHashValue(byte[] data, String algorithm) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** AES in ECB mode on one block. */
	public static byte[] aes(byte[] key, byte[] block, boolean encrypt) {
		return cipher("AES/ECB/NoPadding", "AES", key, null, block, encrypt);
	}

	/** AES in CBC mode with the given IV, no padding. */
	public static byte[] aesCBC(byte[] key, byte[] iv, byte[] data, boolean encrypt) {
		return cipher("AES/CBC/NoPadding", "AES", key, iv, data, encrypt);
	}

	/** AES CBC-MAC with a zero IV over the data padded by method 2: the last block. */
	public static byte[] retailMacAes(byte[] data, byte[] key) {
		byte[] chained = cipher("AES/CBC/NoPadding", "AES", key, ZERO_IV, padData(data, 16), true);
		return Arrays.copyOfRange(chained, chained.length - 16, chained.length);
	}
}
