package com.gardevik.im.util;

/**
 * Base64编码解码
 * 
 */
public class Base64 {

	/**
	 * 编码
	 * 
	 * @param data
	 * @return 不换行的Base64字符串
	 */
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * 解码字符串中的一段，忽略其中的换行等非Base64字符
	 * 
	 * @param str
	 * @param offset
	 *            起始位置
	 * @param len
	 *            长度
	 * @return
	 */
	public static byte[] decode(String str, int offset, int len) {
		return java.util.Base64.getMimeDecoder().decode(str.substring(offset, offset + len));
	}
}
