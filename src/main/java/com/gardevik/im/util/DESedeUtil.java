/*
 * Encrypts and decrypts UTF-8 strings with Triple DES in ECB mode with PKCS5 padding, producing
 * and accepting Base64 text. Each call derives a 24-byte key through getKey from the given key
 * string, or from the built-in default when the key is null. Errors are printed and returned as
 * null rather than thrown. encryptToken also URL-encodes the ciphertext so it can go into a query
 * string.
 */
package com.gardevik.im.util;

import java.net.URLEncoder;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES加密解密，密文为Base64字符串
 * 
 */
public class DESedeUtil {

	/** 加密算法 */
	private static final String ALGORITHM = "DESede";

	/** 加密方式 */
	private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";

	/** 密钥长度 */
	private static final int KEY_LENGTH = 24;

	/** 默认密钥（本地保存密码、令牌加密用） */
	private static final String DEFAULT_KEY = "GardevikIM@Mobile#3DES24";

	/**
	 * 加密
	 * 
	 * @param key
	 *            密钥，null时用默认密钥
	 * @param src
	 *            明文
	 * @return Base64密文，失败返回null
	 */
	public static String encryptMode(String key, String src) {
		try {
			// A new Cipher per call means callers on different threads share no cipher state.
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getKey(key));
			return Base64.encode(cipher.doFinal(src.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 解密
	 * 
	 * @param key
	 *            密钥，null时用默认密钥
	 * @param src
	 *            Base64密文
	 * @return 明文，失败返回null
	 */
	public static String decryptMode(String key, String src) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, getKey(key));
			// The MIME decoder skips line breaks inside the ciphertext.
			byte[] data = Base64.decode(src, 0, src.length());
			return new String(cipher.doFinal(data), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 生成密钥用的字符串：对字符串做n次Base64编码
	 * 
	 * @param str
	 * @param n
	 *            编码次数
	 * @return
	 */
	public static String toBase64(String str, int n) {
		String result = str;
		try {
			// n = 0 returns str unchanged; each round encodes the previous result, so the length
			// grows about 4/3 per round.
			for (int i = 0; i < n; i++) {
				result = Base64.encode(result.getBytes("UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 加密令牌（默认密钥），结果已做URL编码，可直接拼接到地址中
	 * 
	 * @param token
	 * @return
	 */
	public static String encryptToken(String token) {
		try {
			// If encryption failed, passing null here throws, which is caught and turned into
			// null. Base64 '+', '/' and '=' become %2B, %2F and %3D.
			return URLEncoder.encode(encryptMode(null, token), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 密钥字符串(UTF-8)的SHA-256摘要取前24字节，整个字符串都参与密钥
	 */
	private static SecretKey getKey(String key) throws Exception {
		// SHA-256 yields 32 bytes, and the first 24 become the DESede key, so a key string of any
		// length maps to a key of the right size.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest((key == null ? DEFAULT_KEY : key).getBytes("UTF-8"));
		byte[] keyBytes = new byte[KEY_LENGTH];
		System.arraycopy(digest, 0, keyBytes, 0, KEY_LENGTH);
		return new SecretKeySpec(keyBytes, ALGORITHM);
	}
}
