// Stand-in for the fixed outside hosts the code names: the V-Link API (link.app.example, https), its error report
// (report.app.example, https) and the install-referrer tracker (tracker.example, https). The test JVM's hosts file
// points those names at 127.0.0.1, where this answers on port 443 with the build's test certificate.
// The V-Link API answers from the request's lead_uid: the account id registered for it, else "0"; or "-1"
// with HTTP 500 while answerError is set.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LinkServer {
	public final List<GameServer.Request> requests = new CopyOnWriteArrayList<>();
	public final Map<String, String> accdByLead = new ConcurrentHashMap<>();
	public volatile boolean answerError = false;
	private HttpsServer https;

	public LinkServer start() throws Exception {
		char[] password = "standin".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(kmf.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this::handle);
		https.start();
		return this;
	}

	public void stop() {
		https.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String host = ex.getRequestHeaders().getFirst("Host");
		GameServer.Request req = new GameServer.Request(ex.getRequestMethod(), host + ex.getRequestURI().getPath(),
				ex.getRequestURI().getRawQuery(), body, "");
		requests.add(req);
		int code = 200;
		String answer = "ok";
		if (req.path.endsWith("/api/set_vlink_result/")) {
			code = answerError ? 500 : 200;
			answer = answerError ? "-1" : accdByLead.getOrDefault(req.form().getOrDefault("lead_uid", ""), "0");
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
