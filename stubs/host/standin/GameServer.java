// Stand-in for the game's platform and site server (not rebuilt here). It listens on 127.0.0.1 at the port the
// app's URL strings name and answers each request the app sends, in the form the app parses (a redirect's
// Location or a JSON body), from the request's own fields and from what it holds: sns ids made at game start
// and kept per terminal key, the session cookies it set, config files and their versions, popup ids, a
// maintenance level, the log flag, push tokens and charges. Every request is kept in requests() for tests.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer {
	public static final int PORT = 18080;
	public static final String BASE = "http://127.0.0.1:" + PORT;
	public static final String JSG = BASE + "/jsgpf/";
	public static final String SITE = BASE + "/site";
	static final String FILES = "/site/files/appli_downloads/androidapp/settings/";
	static final Map<String, String> FILE_ASSETS = new LinkedHashMap<>();
	static {
		FILE_ASSETS.put("settings.txt", "app_settings.txt");
		FILE_ASSETS.put("album_music_play_url.txt", "album_bgm_keywords.txt");
		FILE_ASSETS.put("town_music_play_url.txt", "town_bgm_keywords.txt");
		FILE_ASSETS.put("route_music_play_url.txt", "route_bgm_keywords.txt");
		FILE_ASSETS.put("ranking_music_play_url.txt", "ranking_bgm_keywords.txt");
		FILE_ASSETS.put("mission_music_play_url.txt", "mission_bgm_keywords.txt");
		FILE_ASSETS.put("failed_music_play_url.txt", "failed_bgm_keywords.txt");
		FILE_ASSETS.put("fes_music_play_url.txt", "fes_bgm_keywords.txt");
		FILE_ASSETS.put("music_stop_url.txt", "stop_bgm_keywords.txt");
		FILE_ASSETS.put("local_push_message.txt", "local_push_messages.txt");
	}
	static final String[] VERSION_KEYS = { "setting_file_version", "album_bgm_conf_file_version",
			"town_bgm_conf_file_version", "route_bgm_conf_file_version", "ranking_bgm_conf_file_version",
			"mission_bgm_conf_file_version", "failed_bgm_conf_file_version", "fes_bgm_conf_file_version",
			"stop_bgm_conf_file_version", "local_push_message_conf_file_version" };

	/** One request as the server saw it. */
	public static class Request {
		public final String method, path, query, body, cookie;

		public Request(String method, String path, String query, String body, String cookie) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.body = body;
			this.cookie = cookie;
		}

		public Map<String, String> form() {
			return parseForm(method.equals("GET") || method.equals("HEAD") ? query : body);
		}
	}

	private HttpServer server;
	private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
	private final Map<String, String> snsIdByTerminal = new ConcurrentHashMap<>();
	private final Map<String, String> snsIdBySession = new ConcurrentHashMap<>();
	private final Set<String> failing = ConcurrentHashMap.newKeySet();
	private final Map<String, String> files = new ConcurrentHashMap<>();
	private final Map<String, String> fileVersions = new ConcurrentHashMap<>();
	public final Map<String, String> pushTokens = new ConcurrentHashMap<>();
	public final Map<String, String> grantedCharges = new ConcurrentHashMap<>();
	private final Map<String, String[]> charges = new ConcurrentHashMap<>();
	private int counter = 0;
	private int downloadVersion = 1;
	public volatile int latestVersion = 12;
	public volatile int updateType = 1;
	public volatile String maintenanceLevel = "0";
	public volatile String maintenanceMessage = "";
	public volatile String logFlag = "0";
	public volatile List<String> popupIds = new ArrayList<>();
	/** Whether a config file GET with a "bytes=from-" Range gets only those bytes (206), as most servers do. */
	public volatile boolean serveRanges = true;
	/** The status that recovery_confirm answers ("0": checked). */
	public volatile String recoveryConfirmStatus = "0";

	/** Starts on 127.0.0.1:PORT with the config files read from the given assets folder, at version 1. */
	public GameServer start(Path assets) throws IOException {
		for (Map.Entry<String, String> f : FILE_ASSETS.entrySet()) {
			files.put(f.getKey(), new String(Files.readAllBytes(assets.resolve(f.getValue())), StandardCharsets.UTF_8));
			fileVersions.put(f.getKey(), "1");
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	public List<Request> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	/** The requests whose path ends with the given text. */
	public List<Request> requests(String pathEnd) {
		List<Request> found = new ArrayList<>();
		for (Request r : requests()) {
			if (r.path.endsWith(pathEnd)) {
				found.add(r);
			}
		}
		return found;
	}

	/** Requests whose path starts with the prefix are answered with HTTP 500 from now on. */
	public void fail(String pathPrefix) {
		failing.add(pathPrefix);
	}

	/** Puts new content in a served config file (its download name) and raises its version. */
	public synchronized void updateFile(String downloadName, String content) {
		files.put(downloadName, content);
		fileVersions.put(downloadName, String.valueOf(Integer.parseInt(fileVersions.get(downloadName)) + 1));
		downloadVersion++;
	}

	/** Ends every session: the next session check reports it expired. */
	public void expireSessions() {
		snsIdBySession.clear();
	}

	/** The sns id kept for a terminal key, or null. */
	public String snsIdOf(String terminalKey) {
		return snsIdByTerminal.get(terminalKey);
	}

	private synchronized String next(String prefix) {
		return prefix + (++counter);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			String body = read(ex.getRequestBody());
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			Request req = new Request(method, path, query, body, cookie == null ? "" : cookie);
			requests.add(req);
			for (String prefix : failing) {
				if (path.startsWith(prefix)) {
					send(ex, 500, "error");
					return;
				}
			}
			route(ex, req);
		} catch (RuntimeException e) {
			send(ex, 500, String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex, Request req) throws IOException {
		Map<String, String> form = req.form();
		String session = cookieValue(req.cookie, "jsg_session");
		String sessionSnsId = session == null ? null : snsIdBySession.get(session);
		String p = req.path;
		if (p.startsWith(FILES)) {
			String content = files.get(p.substring(FILES.length()));
			if (content == null) {
				send(ex, 404, "");
			} else if (req.method.equals("HEAD")) {
				ex.getResponseHeaders().set("Content-Length", String.valueOf(content.getBytes(StandardCharsets.UTF_8).length));
				ex.sendResponseHeaders(200, -1);
			} else {
				byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
				Matcher range = Pattern.compile("bytes=(\\d+)-\\d*").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
				if (!serveRanges || !range.matches()) {
					send(ex, 200, content);
				} else if (Integer.parseInt(range.group(1)) >= bytes.length) {
					send(ex, 416, "");
				} else {
					// Only the first byte position is read, so a range such as bytes=0-9 still
					// gets every byte from 0 to the end, unlike HTTP servers, which stop at the
					// last position asked for.
					int from = Integer.parseInt(range.group(1));
					ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
					send(ex, 206, new String(bytes, from, bytes.length - from, StandardCharsets.UTF_8));
				}
			}
		} else if (p.equals("/jsgpf/app/session_check")) {
			String s = sessionSnsId == null ? "0" : "1";
			send(ex, 200, "{\"status\":\"" + s + "\",\"member_status\":\"" + s + "\"}");
		} else if (p.equals("/jsgpf/app/download_version")) {
			StringBuilder json = new StringBuilder("{\"download_file_version\":\"" + downloadVersion + "\"");
			int i = 0;
			for (String name : FILE_ASSETS.keySet()) {
				json.append(",\"").append(VERSION_KEYS[i++]).append("\":\"").append(fileVersions.get(name)).append("\"");
			}
			redirect(ex, JSG + "app/download_version_result?" + json + "}");
		} else if (p.equals("/jsgpf/app/latest_version")) {
			redirect(ex, JSG + "app/latest_version_result?version=" + latestVersion + "&update_type=" + updateType);
		} else if (p.equals("/jsgpf/app/recovery_confirm")) {
			String snsId = snsIdByTerminal.get(form.getOrDefault("phone_identifier_key", ""));
			redirect(ex, JSG + "app/recovery_confirm_result?{\"status\":\"" + recoveryConfirmStatus + "\",\"confirm_status\":\""
					+ (snsId == null ? "1" : "0") + "\",\"sns_id\":\"" + (snsId == null ? "" : snsId) + "\"}");
		} else if (p.equals("/jsgpf/app/popup_ids")) {
			StringBuilder ids = new StringBuilder();
			for (String id : popupIds) {
				ids.append(ids.length() == 0 ? "" : ",").append('"').append(id).append('"');
			}
			redirect(ex, JSG + "app/popup_ids_result?{\"status\":\"0\",\"popup_ids\":[" + ids + "]}");
		} else if (p.equals("/jsgpf/app/maintenance_check")) {
			send(ex, 200, "{\"status\":\"" + maintenanceLevel + "\",\"message\":\"" + maintenanceMessage + "\"}");
		} else if (p.equals("/jsgpf/app/game_start")) {
			String terminalKey = form.getOrDefault("phone_identifier_key", "");
			String snsId = snsIdByTerminal.computeIfAbsent(terminalKey, k -> next("sns"));
			newSession(ex, snsId);
			redirect(ex, JSG + "app/game_start_result?status=0&call_back=" + enc(SITE + "/top") + "&sns_id=" + snsId);
		} else if (p.equals("/jsgpf/app/data_recovery")) {
			String snsId = snsIdByTerminal.get(form.getOrDefault("phone_identifier_key", ""));
			if (snsId == null) {
				redirect(ex, JSG + "app/data_recovery_result?{\"status\":\"0\",\"recovery_status\":\"0\"}");
			} else {
				newSession(ex, snsId);
				redirect(ex, JSG + "app/data_recovery_result?{\"status\":\"0\",\"recovery_status\":\"1\",\"call_back\":\""
						+ enc(SITE + "/mypage") + "\",\"sns_id\":\"" + snsId + "\"}");
			}
		} else if (p.equals("/jsgpf/app/app_start")) {
			send(ex, 200, "{\"sns_id\":\"" + (sessionSnsId == null ? "" : sessionSnsId) + "\",\"log_flag\":\"" + logFlag + "\"}");
		} else if (p.equals("/jsgpf/app/terminal_regist")) {
			if (sessionSnsId != null && !form.getOrDefault("terminal_key", "").isEmpty()) {
				snsIdByTerminal.put(form.get("terminal_key"), sessionSnsId);
				redirect(ex, JSG + "app/terminal_regist_result?status=0");
			} else {
				redirect(ex, JSG + "app/terminal_regist_result?status=1");
			}
		} else if (p.equals("/jsgpf/app/push_token")) {
			pushTokens.put(form.getOrDefault("sns_id", ""), form.getOrDefault("device_token", ""));
			send(ex, 200, "{\"status\":\"0\"}");
		} else if (p.equals("/site/api/ad_id_regist")) {
			send(ex, 200, "{\"result\":\"" + (form.getOrDefault("ad_id", "").isEmpty() ? "0" : "1") + "\"}");
		} else if (p.equals("/site/charge/start")) {
			String chargeId = next("");
			String productId = form.getOrDefault("product_id", "");
			charges.put(chargeId, new String[] { sessionSnsId, productId });
			String json = "{\"u_charge_info_id\":\"" + chargeId + "\",\"sns_id\":\"" + sessionSnsId
					+ "\",\"product_id\":\"" + productId + "\",\"call_back\":\"" + enc(JSG + "charge/callback") + "\"}";
			redirect(ex, "http://joshige/chargeRequest?send_data="
					+ Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)).replace("+", "_"));
		} else if (p.equals("/jsgpf/charge/callback")) {
			chargeCallback(ex, form);
		} else if (p.equals("/site/charge/notice")) {
			String data = form.getOrDefault("send_data", "");
			String status = jsonValue(data, "status"), settlement = jsonValue(data, "settlement_status");
			String result = !"0".equals(status) ? "4" : "0".equals(settlement) ? "1" : "1".equals(settlement) ? "2" : "4";
			if (result.equals("1")) {
				grantedCharges.put(jsonValue(data, "settlement_id"), jsonValue(data, "sns_id"));
			}
			send(ex, 200, "{\"result\":\"" + result + "\",\"call_back\":\"" + enc(SITE + "/charge/complete") + "\"}");
		} else {
			send(ex, 200, "<html><body>" + p + "</body></html>");
		}
	}

	/** The platform's charge page: checks the purchase the app posts and sends the web view on to the site. */
	private void chargeCallback(HttpExchange ex, Map<String, String> form) throws IOException {
		String json = new String(Base64.getDecoder().decode(form.getOrDefault("send_data", "").replace("_", "+")),
				StandardCharsets.UTF_8);
		String chargeId = jsonValue(json, "u_charge_info_id");
		String[] charge = charges.get(chargeId);
		String settlement = jsonValue(json, "settlement_status");
		String signedData = jsonValue(json, "signed_data").replace("\\\"", "\"");
		boolean verified = charge != null && !jsonValue(json, "signature_data").isEmpty()
				&& chargeId.equals(jsonValue(signedData, "developerPayload"))
				&& charge[1].equals(jsonValue(signedData, "productId"));
		if ("0".equals(settlement) && !verified) {
			settlement = "2";
		}
		String notice = "{\"status\":\"" + (charge == null ? "1" : "0") + "\",\"settlement_status\":\"" + settlement
				+ "\",\"settlement_id\":\"" + chargeId + "\",\"sns_id\":\"" + (charge == null ? "" : charge[0])
				+ "\",\"next_get_url\":\"" + SITE + "/charge/notice\"}";
		redirect(ex, "http://joshige/chargeCompNotify?send_data=" + enc(notice));
	}

	private void newSession(HttpExchange ex, String snsId) {
		String session = UUID.randomUUID().toString();
		snsIdBySession.put(session, snsId);
		ex.getResponseHeaders().add("Set-Cookie", "jsg_session=" + session + "; Path=/");
	}

	private static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		send(ex, 302, "");
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	static Map<String, String> parseForm(String text) {
		Map<String, String> form = new HashMap<>();
		if (text == null || text.isEmpty()) {
			return form;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	/** A string or number member of a flat JSON object, "" when absent. */
	static String jsonValue(String json, String key) {
		Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))").matcher(json);
		if (!m.find()) {
			return "";
		}
		return m.group(2) != null ? m.group(2) : m.group(3);
	}

	static String cookieValue(String cookie, String name) {
		if (cookie == null) {
			return null;
		}
		for (String part : cookie.split(";")) {
			String[] kv = part.trim().split("=", 2);
			if (kv.length == 2 && kv[0].equals(name)) {
				return kv[1];
			}
		}
		return null;
	}
}
