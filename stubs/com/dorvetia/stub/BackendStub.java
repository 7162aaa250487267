package com.dorvetia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replacement of the site's backend API, which cannot be reached from here: a small JDK HTTP server on a
 * loopback port answering every endpoint that unnamed.ResponseParser names ({base}/api/app/...) with
 * {"status":"success","data":...} or {"status":"failure","message":...}, computed from data.json (the
 * site, its stores and products). Every response carries the sidebar_hash header. It records what it received.
 */
public final class BackendStub {
	/** The app setting that holds the API base URL (unnamed.ResponseParser reads it). */
	public static final String SETTING = "api_base_url";
	private static final Pattern URL = Pattern.compile("https?://[^\\s\"'<>]+");
	private final HttpServer server;
	private final List<String> received = Collections.synchronizedList(new ArrayList<>());
	private final String site;
	private final List<Map<String, Object>> stores, products;

	@SuppressWarnings("unchecked")
	private BackendStub() throws IOException {
		InputStream in = BackendStub.class.getResourceAsStream("data.json");
		Map<String, Object> data = (Map<String, Object>) new Json(in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8)
			: Files.readString(Path.of("stubs/com/dorvetia/stub/data.json"))).value();
		site = (String) data.get("site");
		stores = (List<Map<String, Object>>) data.get("stores");
		products = (List<Map<String, Object>>) data.get("products");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
	}

	public static BackendStub start() throws IOException {
		BackendStub stub = new BackendStub();
		stub.server.start();
		return stub;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + port();
	}

	public List<String> received() {
		synchronized (received) {
			return new ArrayList<>(received);
		}
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Backend stub at " + start().baseUrl());
	}

	@SuppressWarnings("unchecked")
	private void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		received.add(ex.getRequestMethod() + " " + uri.getPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
			+ (body.isEmpty() ? "" : " " + body));
		Map<String, String> q = new HashMap<>();
		if (body.startsWith("{")) {
			((Map<String, Object>) new Json(body).value()).forEach((k, v) -> q.put(k, v == null ? "" : v.toString()));
		}
		if (uri.getRawQuery() != null) {
			for (String kv : uri.getRawQuery().split("&")) {
				String[] p = kv.split("=", 2);
				q.put(dec(p[0]), p.length > 1 ? dec(p[1]) : "");
			}
		}
		String sidebar = sidebar(), hash = Integer.toHexString(sidebar.hashCode());
		String path = uri.getPath().replaceFirst("^/api/app/", ""), data = null, missing = null;
		int code = 200;
		switch (path) {
			case "search": data = suggestions(q.getOrDefault("q", ""), products.size()); break;
			case "trending_searches": data = suggestions(q.getOrDefault("q", ""), 5); break;
			case "sidebar_config": data = "{\"sidebar_hash\":" + str(hash) + ",\"sidebar\":" + sidebar + "}"; break;
			case "install": missing = need(q, "install_id"); data = "{\"time\":" + System.currentTimeMillis() / 1000 + "}"; break;
			case "push_report": missing = need(q, "install_id"); data = "{}"; break;
			case "gcm_register": missing = need(q, "gcm_token"); data = "{}"; break;
			case "preference": missing = need(q, "key"); data = "{" + str(q.get("key")) + ":" + str(q.get("value")) + "}"; break;
			case "login/facebook": missing = need(q, "access_token"); data = login("fb", q.get("access_token")); break;
			case "login/google": missing = need(q, "auth_code"); data = login("g", q.get("auth_code")); break;
			case "compare": missing = need(q, "sharedPageData"); data = compare(q.getOrDefault("sharedPageData", "")); break;
			default: code = 404; missing = "unknown endpoint " + uri.getPath();
		}
		byte[] out = (missing != null ? "{\"status\":\"failure\",\"message\":" + str(missing) + "}"
			: "{\"status\":\"success\",\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		ex.getResponseHeaders().add("sidebar_hash", hash);
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static String need(Map<String, String> q, String key) {
		return q.getOrDefault(key, "").isEmpty() ? "missing " + key : null;
	}

	private String suggestions(String query, int max) {
		List<String> items = new ArrayList<>();
		for (Map<String, Object> p : products) {
			String name = (String) p.get("name"), cat = (String) p.get("category");
			if (items.size() < max && (name + " " + cat).toLowerCase().contains(query.toLowerCase())) {
				items.add("{\"query\":" + str(name) + ",\"absoluteUrl\":" + str(site + p.get("url"))
					+ ",\"category\":{\"name\":" + str(cat) + ",\"slug\":" + str(slug(cat)) + "}}");
			}
		}
		return "[" + String.join(",", items) + "]";
	}

	private String sidebar() {
		Set<String> cats = new LinkedHashSet<>();
		products.forEach(p -> cats.add((String) p.get("category")));
		List<String> items = new ArrayList<>();
		for (String c : cats) {
			items.add(item("LINK", c, "/c/" + slug(c)));
		}
		List<String> out = new ArrayList<>(List.of(item("LINK", "Home", "/"), item("LINK", "Deals", "/deals"),
			"{\"type\":\"CATEGORY\",\"title\":\"Categories\",\"items\":[" + String.join(",", items) + "]}", "{\"type\":\"DIVIDER\"}"));
		for (Map<String, Object> s : stores) {
			out.add(item("OUTLINK", (String) s.get("name"), "https://" + s.get("domain")));
		}
		return "[" + String.join(",", out) + "]";
	}

	private static String item(String type, String title, String link) {
		return "{\"type\":" + str(type) + ",\"title\":" + str(title) + ",\"link\":" + str(link) + "}";
	}

	private String login(String kind, String secret) {
		return "{\"token\":" + str(kind + "-" + Integer.toHexString(String.valueOf(secret).hashCode())) + ",\"token_type\":\"Bearer\",\"redirect_uri\":" + str(site + "/u/me") + "}";
	}

	private String compare(String text) {
		Matcher m = URL.matcher(text);
		String url = m.find() ? m.group() : "", host = url.isEmpty() ? "" : String.valueOf(URI.create(url).getHost()).toLowerCase();
		for (Map<String, Object> s : stores) {
			String domain = (String) s.get("domain");
			if (host.equals(domain) || host.endsWith("." + domain)) {
				return "SM".equals(s.get("kind"))
					? "{\"type\":\"SM_URL\",\"productLink\":" + str(site + "/compare?url=" + URLEncoder.encode(url, StandardCharsets.UTF_8)) + "}"
					: "{\"type\":\"APPS_URL\",\"productLink\":" + str(url) + ",\"domain\":" + str(domain) + ",\"icon\":" + str((String) s.get("icon")) + ",\"reload\":true}";
			}
		}
		return "{\"type\":\"NO_STORE_FOUND\",\"message\":" + str("Sorry, we don't compare prices from " + (host.isEmpty() ? "this page" : host) + " yet.") + "}";
	}

	private static String slug(String s) {
		return s.toLowerCase().replaceAll("[^a-z0-9]+", "-");
	}

	private static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static String str(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"').toString();
	}

	/** Minimal JSON reader: objects as maps, arrays as lists, strings, numbers and literals as text. */
	private static final class Json {
		private final String s;
		private int i;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			while (Character.isWhitespace(s.charAt(i))) i++;
			char c = s.charAt(i);
			if (c == '{' || c == '[') {
				Map<String, Object> map = new LinkedHashMap<>();
				List<Object> list = new ArrayList<>();
				i++;
				while (true) {
					while (Character.isWhitespace(s.charAt(i))) i++;
					if (s.charAt(i) == '}' || s.charAt(i) == ']') { i++; return c == '{' ? map : list; }
					if (s.charAt(i) == ',') { i++; continue; }
					if (c == '[') { list.add(value()); continue; }
					String key = (String) value();
					while (s.charAt(i) != ':') i++;
					i++;
					map.put(key, value());
				}
			}
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				for (i++; (c = s.charAt(i++)) != '"'; b.append(c)) {
					if (c != '\\') continue;
					c = s.charAt(i++);
					if (c == 'u') { c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
					else if ("bfnrt".indexOf(c) >= 0) c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
				}
				return b.toString();
			}
			int start = i;
			while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
			String t = s.substring(start, i);
			return t.equals("null") ? null : t;
		}
	}
}
