package com.dorvetia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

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
	private final List<JSONObject> stores = new ArrayList<>(), products = new ArrayList<>();

	private BackendStub() throws IOException {
		try {
			JSONObject data = new JSONObject(Files.readString(Path.of("stubs/com/dorvetia/stub/data.json")));
			site = data.getString("site");
			for (int k = 0; k < data.getJSONArray("stores").length(); k++) stores.add(data.getJSONArray("stores").getJSONObject(k));
			for (int k = 0; k < data.getJSONArray("products").length(); k++) products.add(data.getJSONArray("products").getJSONObject(k));
		} catch (JSONException e) {
			throw new IOException(e);
		}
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

	private void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		received.add(ex.getRequestMethod() + " " + uri.getPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
			+ (body.isEmpty() ? "" : " " + body));
		Map<String, String> params = new HashMap<>();
		if (body.startsWith("{")) {
			try {
				JSONObject json = new JSONObject(body);
				json.keys().forEachRemaining(k -> params.put(k, json.optString(k)));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
		if (uri.getRawQuery() != null) {
			for (String kv : uri.getRawQuery().split("&")) {
				String[] p = kv.split("=", 2);
				params.put(dec(p[0]), p.length > 1 ? dec(p[1]) : "");
			}
		}
		String sidebar = sidebar(), hash = Integer.toHexString(sidebar.hashCode());
		String path = uri.getPath().replaceFirst("^/api/app/", ""), data = null, missing = null;
		int code = 200;
		switch (path) {
			case "search": data = suggestions(params.getOrDefault("q", ""), products.size()); break;
			case "trending_searches": data = suggestions(params.getOrDefault("q", ""), 5); break;
			case "sidebar_config": data = "{\"sidebar_hash\":" + JSONObject.quote(hash) + ",\"sidebar\":" + sidebar + "}"; break;
			case "install": missing = need(params, "install_id"); data = "{\"time\":" + System.currentTimeMillis() / 1000 + "}"; break;
			case "push_report": missing = need(params, "install_id"); data = "{}"; break;
			case "gcm_register": missing = need(params, "gcm_token"); data = "{}"; break;
			case "preference": missing = need(params, "key"); data = "{" + JSONObject.quote(params.get("key")) + ":" + JSONObject.quote(params.get("value")) + "}"; break;
			case "login/facebook": missing = need(params, "access_token"); data = login("fb", params.get("access_token")); break;
			case "login/google": missing = need(params, "auth_code"); data = login("g", params.get("auth_code")); break;
			case "compare": missing = need(params, "sharedPageData"); data = compare(params.getOrDefault("sharedPageData", "")); break;
			default: code = 404; missing = "unknown endpoint " + uri.getPath();
		}
		byte[] out = (missing != null ? "{\"status\":\"failure\",\"message\":" + JSONObject.quote(missing) + "}"
			: "{\"status\":\"success\",\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		ex.getResponseHeaders().add("sidebar_hash", hash);
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static String need(Map<String, String> params, String key) {
		return params.getOrDefault(key, "").isEmpty() ? "missing " + key : null;
	}

	private String suggestions(String query, int max) {
		List<String> items = new ArrayList<>();
		for (JSONObject p : products) {
			String name = p.optString("name"), cat = p.optString("category");
			if (items.size() < max && (name + " " + cat).toLowerCase().contains(query.toLowerCase())) {
				items.add("{\"query\":" + JSONObject.quote(name) + ",\"absoluteUrl\":" + JSONObject.quote(site + p.optString("url"))
					+ ",\"category\":{\"name\":" + JSONObject.quote(cat) + ",\"slug\":" + JSONObject.quote(slug(cat)) + "}}");
			}
		}
		return "[" + String.join(",", items) + "]";
	}

	private String sidebar() {
		Set<String> cats = new LinkedHashSet<>();
		products.forEach(p -> cats.add(p.optString("category")));
		List<String> items = new ArrayList<>();
		for (String c : cats) {
			items.add(item("LINK", c, "/c/" + slug(c)));
		}
		List<String> out = new ArrayList<>(List.of(item("LINK", "Home", "/"), item("LINK", "Deals", "/deals"),
			"{\"type\":\"CATEGORY\",\"title\":\"Categories\",\"items\":[" + String.join(",", items) + "]}", "{\"type\":\"DIVIDER\"}"));
		for (JSONObject s : stores) {
			out.add(item("OUTLINK", s.optString("name"), "https://" + s.optString("domain")));
		}
		return "[" + String.join(",", out) + "]";
	}

	private static String item(String type, String title, String link) {
		return "{\"type\":" + JSONObject.quote(type) + ",\"title\":" + JSONObject.quote(title) + ",\"link\":" + JSONObject.quote(link) + "}";
	}

	private String login(String kind, String secret) {
		return "{\"token\":" + JSONObject.quote(kind + "-" + Integer.toHexString(String.valueOf(secret).hashCode())) + ",\"token_type\":\"Bearer\",\"redirect_uri\":" + JSONObject.quote(site + "/u/me") + "}";
	}

	private String compare(String text) {
		Matcher m = URL.matcher(text);
		String url = m.find() ? m.group() : "", host = url.isEmpty() ? "" : String.valueOf(URI.create(url).getHost()).toLowerCase();
		for (JSONObject s : stores) {
			String domain = s.optString("domain");
			if (host.equals(domain) || host.endsWith("." + domain)) {
				return "SM".equals(s.optString("kind"))
					? "{\"type\":\"SM_URL\",\"productLink\":" + JSONObject.quote(site + "/compare?url=" + URLEncoder.encode(url, StandardCharsets.UTF_8)) + "}"
					: "{\"type\":\"APPS_URL\",\"productLink\":" + JSONObject.quote(url) + ",\"domain\":" + JSONObject.quote(domain) + ",\"icon\":" + JSONObject.quote(s.optString("icon")) + ",\"reload\":true}";
			}
		}
		return "{\"type\":\"NO_STORE_FOUND\",\"message\":" + JSONObject.quote("Sorry, we don't compare prices from " + (host.isEmpty() ? "this page" : host) + " yet.") + "}";
	}

	private static String slug(String s) {
		return s.toLowerCase().replaceAll("[^a-z0-9]+", "-");
	}

	private static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}
}
