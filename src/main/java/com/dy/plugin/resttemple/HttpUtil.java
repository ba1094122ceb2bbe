/*
 * Fetches a URL by GET, reading the whole body through a 4 KB buffer and decoding it as UTF-8; any
 * exception is printed and gives null.
 */
package com.dy.plugin.resttemple;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class HttpUtil {

	/**
	 * 发送GET请求
	 * @param url 请求地址
	 * @return 以UTF-8读出的响应内容, 失败时返回null
	 */
	public static String get(String url){
		try {
			InputStream in=new URL(url).openStream();
			ByteArrayOutputStream out=new ByteArrayOutputStream();
			byte[] buf=new byte[4096];
			int len;
			while ((len=in.read(buf))!=-1) {
				out.write(buf, 0, len);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
