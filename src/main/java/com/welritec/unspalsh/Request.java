package com.welritec.unspalsh;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Request {

	/**
	 * HTTP GET of url?param; returns the body read as UTF-8, or null on an I/O error.
	 */
	public static String sendGet(String url, String param) {
		System.out.println("正在获取图片列表...");
		try (InputStream in = new URL(url + "?" + param).openConnection().getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
