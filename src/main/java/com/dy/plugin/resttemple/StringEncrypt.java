/*
 * Hashes a string's UTF-8 bytes with SHA-256 and writes each byte as two lowercase hex digits,
 * giving 64 characters; any exception is printed and gives null.
 */
package com.dy.plugin.resttemple;

import java.security.MessageDigest;

public class StringEncrypt {

	/**
	 * SHA-256加密
	 * @param str 原文(按UTF-8取字节)
	 * @return 64位小写十六进制
	 */
	public static String SHA256(String str){
		try {
			byte[] bytes=MessageDigest.getInstance("SHA-256").digest(str.getBytes("UTF-8"));
			StringBuffer sb = new StringBuffer();
			for (byte b : bytes) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
