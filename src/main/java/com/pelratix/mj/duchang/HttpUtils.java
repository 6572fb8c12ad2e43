/*
 * Sends a form-encoded POST and returns the whole reply body as UTF-8 text. Fields are URL-encoded
 * in the map's iteration order and joined with '&'. Caller headers are set after the fixed
 * Content-Type, so a Content-Type entry in headers replaces it.
 */
package com.pelratix.mj.duchang;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Form POST over HttpURLConnection. A null map sends no fields or no headers.
 */
public class HttpUtils{
	
	public static HttpResponse postForm(String url, Map<String, String> params, Map<String, String> headers){
		StringBuilder body = new StringBuilder();
		if (params != null){
			for (Map.Entry<String, String> e : params.entrySet()){
				// The separator goes only between pairs, so {a=1, b=x y} gives a=1&b=x+y, since
				// URLEncoder turns a space into '+'.
				if (body.length() > 0) body.append('&');
				body.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
			}
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			if (headers != null){
				for (Map.Entry<String, String> e : headers.entrySet()){
					conn.setRequestProperty(e.getKey(), e.getValue());
				}
			}
			try (OutputStream out = conn.getOutputStream()){
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			// Reading the reply needs the body already written and closed. HttpURLConnection
			// throws an IOException here when the status is an error, such as 404 or 405.
			try (InputStream in = conn.getInputStream()){
				in.transferTo(content);
			}
			return new HttpResponse(content.toString(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// Every I/O failure, from connecting to an error status, reaches the caller unchecked.
			throw new UncheckedIOException(e);
		}
	}
}
