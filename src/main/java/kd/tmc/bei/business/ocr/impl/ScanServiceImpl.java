/*
 * Calls the image system over HTTP GET. getScanSystem requests scan/url with account numbers and
 * org names and returns the url field of the JSON reply. getImage requests image for one file id
 * and returns the open stream, which the caller must close. Both build the address through call,
 * which adds the client id, secret and phone as query parameters.
 */
package kd.tmc.bei.business.ocr.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;

import kd.tmc.bei.business.ocr.IScanService;

/**
 * 影像系统接口（HTTP GET，imageUrl 为影像系统地址）：scan/url 取扫描页面地址，image 取文件内容；
 * 每次调用带上客户端 id、密钥与用户手机号。
 */
public class ScanServiceImpl implements IScanService {

	@Override
	public String getScanSystem(String clientId, String clientSecret, String imageUrl, String phone, String acctNums, String orgNames) {
		String query = "&acctnums=" + encode(acctNums) + "&orgnames=" + encode(orgNames);
		// The stream is closed by try-with-resources once the JSON body is read, and an
		// IOException is rethrown as unchecked.
		try (InputStream in = call(clientId, clientSecret, imageUrl, phone, "scan/url", query)) {
			return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("url");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * 从影像系统取回文件 fileId 的内容。
	 */
	public static InputStream getImage(String clientId, String clientSecret, String imageUrl, String phone, String fileId) {
		// The stream is not closed here; the caller reads and closes it.
		return call(clientId, clientSecret, imageUrl, phone, "image", "&fileid=" + encode(fileId));
	}

	private static InputStream call(String clientId, String clientSecret, String imageUrl, String phone, String path, String query) {
		// A trailing slash is added when it is missing, so the base and the path are always
		// separated by exactly one slash.
		String base = imageUrl.endsWith("/") ? imageUrl : imageUrl + "/";
		try {
			return URI.create(base + path + "?clientid=" + encode(clientId) + "&clientsecret=" + encode(clientSecret)
					+ "&phone=" + encode(phone) + query).toURL().openStream();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static String encode(String value) {
		// A null value becomes an empty parameter rather than the text null; other values are
		// UTF-8 URL-encoded.
		return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
