package com.drarano.mydlink.lite20;

import com.drarano.framework.http.JsonUtils;
import com.drarano.mydlink.lite20.config.LiteConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The news list shown on the News screen, kept per signed-in session (the user token). refresh
 * reads the news feed named by the device config's web page "news": a JSON object whose "news" list
 * holds entries with "newsDate", "newsTitle" and "newsLink". Without that page, or when the feed cannot be read, the
 * list stays as it was (empty at first). refresh blocks; call it off the UI thread.
 */
public class NewsCache {

	private static final HashMap<String, NewsCache> sessions = new HashMap<String, NewsCache>();
	private static final int TIMEOUT_MS = 15000;

	private final ArrayList<Map<String, String>> news = new ArrayList<Map<String, String>>();

	public static synchronized NewsCache forSession(String sessionKey) {
		String key = sessionKey == null ? "" : sessionKey;
		NewsCache cache = sessions.get(key);
		if (cache == null) {
			cache = new NewsCache();
			sessions.put(key, cache);
		}
		return cache;
	}

	public void refresh() {
		LiteConfig.SetupConfig setup = LiteConfig.getSetup();
		Object page = setup == null ? null : setup.webPages.get("news");
		if (!(page instanceof String) || ((String) page).length() == 0)
			return;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL((String) page).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			if (conn.getResponseCode() != 200)
				return;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				body.write(buf, 0, n);
			in.close();
			Object parsed = JsonUtils.parseJson(body.toString("UTF-8"));
			if (parsed instanceof Map)
				parsed = ((Map<?, ?>) parsed).get("news");
			if (!(parsed instanceof ArrayList))
				return;
			ArrayList<Map<String, String>> items = new ArrayList<Map<String, String>>();
			for (Object entry : (ArrayList<?>) parsed) {
				if (!(entry instanceof Map))
					continue;
				HashMap<String, String> item = new HashMap<String, String>();
				for (Map.Entry<?, ?> field : ((Map<?, ?>) entry).entrySet())
					item.put(String.valueOf(field.getKey()), String.valueOf(field.getValue()));
				items.add(item);
			}
			synchronized (news) {
				news.clear();
				news.addAll(items);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * A copy of the cached entries, newest as the feed ordered them.
	 */
	public ArrayList<Map<String, String>> getNews() {
		synchronized (news) {
			return new ArrayList<Map<String, String>>(news);
		}
	}
}
