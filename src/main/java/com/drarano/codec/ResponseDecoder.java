package com.drarano.codec;

import java.net.URLDecoder;

/**
 * Decodes a tunnel server (tssmc.php) answer: the body is form-url-encoded text. Returns null for
 * no body or one that does not decode.
 */
public class ResponseDecoder {

	public String decode(String body) {
		if (body == null)
			return null;
		try {
			return URLDecoder.decode(body.trim(), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
