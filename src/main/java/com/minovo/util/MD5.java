/*
 * Turns a string into the hex text of the MD5 digest of its UTF-8 bytes, two digits per byte, and
 * rethrows any failure of the digest or the encoding as an IllegalStateException.
 */
package com.minovo.util;

import java.security.MessageDigest;

/**
 * 计算字符串的MD5摘要，Login用它编码密码
 */
public class MD5 {

	/**
	 * @return 字符串UTF-8字节的MD5摘要，32位小写十六进制
	 */
	public String getMD5ofStr(String str) {
		StringBuffer hex = new StringBuffer();
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			for (int i = 0; i < digest.length; i++) {
				// Or-ing in 0x100 forces three hex digits, and dropping the first keeps a leading
				// zero: byte 0x0a gives "10a", then "0a".
				hex.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return hex.toString();
	}
}
