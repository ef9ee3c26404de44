/*
 * Stand-in for Google's sign-in (ClientLogin at www.google.com) and Docs list servers
 * (docs.google.com), which can't be had here. It answers the real gdata client over HTTPS on
 * 127.0.0.1:443; stubs/google/hosts points both names here and stubs/google/standin.p12 is its key
 * and the JVM's trust store (see surefire's argLine). Accounts are the ones its caller adds: an
 * e-mail, a password and a folder whose files stand for that account's documents.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GoogleServers {

	private static final String FILES = "/files/";

	private final HttpsServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, File> folders = new HashMap<String, File>();
	/** Auth token of each sign-in -> the account's e-mail. */
	private final Map<String, String> tokens = new HashMap<String, String>();
	/** Bytes of each reply sent before it waits for go(), or -1: a slow or broken network. */
	private volatile int holdAfter = -1;
	private volatile boolean rest;
	private final CountDownLatch go = new CountDownLatch(1);

	/** Starts the stand-in with the key of the JVM's trust store. */
	public GoogleServers() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	public synchronized void addAccount(String email, String password, File folder) {
		passwords.put(email, password);
		folders.put(email, folder);
	}

	/** From now on each longer reply sends this many bytes, then waits for go(). */
	public void holdAfter(int bytes) {
		holdAfter = bytes;
	}

	/** Held replies send the rest, or with rest false drop their connection. */
	public void go(boolean rest) {
		this.rest = rest;
		go.countDown();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		if (path.equals("/accounts/ClientLogin") && exchange.getRequestMethod().equals("POST")) {
			clientLogin(exchange);
			return;
		}
		File folder = signedInFolder(exchange);
		String name = path.startsWith(FILES) ? decode(path.substring(FILES.length())) : null;
		if (folder == null) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "GoogleLogin realm=\"https://www.google.com/accounts/ClientLogin\", service=\"writely\"");
			reply(exchange, 401, "text/plain", "Error=Unauthorized\n".getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/feeds/default/private/full")) {
			reply(exchange, 200, "application/atom+xml; charset=UTF-8", feed(folder).getBytes(StandardCharsets.UTF_8));
		} else if (name != null && Arrays.asList(names(folder)).contains(name)) {
			reply(exchange, 200, "audio/mpeg", Files.readAllBytes(new File(folder, name).toPath()));
		} else {
			reply(exchange, 404, "text/plain", "Not Found\n".getBytes(StandardCharsets.UTF_8));
		}
	}

	private synchronized void clientLogin(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String field : body.split("&")) {
			String[] pair = field.split("=", 2);
			form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
		}
		String email = form.get("Email");
		if (email == null || !form.getOrDefault("Passwd", "").equals(passwords.get(email))) {
			reply(exchange, 403, "text/plain", "Error=BadAuthentication\n".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, email);
		String answer = "SID=sid" + token + "\nLSID=lsid" + token + "\nAuth=" + token + "\n";
		reply(exchange, 200, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
	}

	/** The folder of the account whose token the request carries, or null. */
	private synchronized File signedInFolder(HttpExchange exchange) {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String prefix = "GoogleLogin auth=";
		if (authorization == null || !authorization.startsWith(prefix)) {
			return null;
		}
		String email = tokens.get(authorization.substring(prefix.length()));
		return email == null ? null : folders.get(email);
	}

	private static String feed(File folder) {
		StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n"
				+ "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:gd='http://schemas.google.com/g/2005'>\n"
				+ "<id>https://docs.google.com/feeds/default/private/full</id>\n"
				+ "<title>Available Documents</title>\n");
		String[] names = names(folder);
		for (int i = 0; i < names.length; i++) {
			String title = escape(names[i]);
			String src = escape("https://docs.google.com" + FILES + URLEncoder.encode(names[i], StandardCharsets.UTF_8).replace("+", "%20"));
			xml.append("<entry>\n<id>https://docs.google.com/feeds/id/file%3A").append(i).append("</id>\n")
					.append("<title>").append(title).append("</title>\n")
					.append("<content type='audio/mpeg' src='").append(src).append("'/>\n")
					.append("<gd:resourceId>file:").append(i).append("</gd:resourceId>\n</entry>\n");
		}
		return xml.append("</feed>\n").toString();
	}

	private static String[] names(File folder) {
		String[] names = folder.list();
		names = names == null ? new String[0] : names;
		Arrays.sort(names);
		return names;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
	}

	/** Decodes a path segment, where "+" stands for itself. */
	private static String decode(String text) {
		return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	private void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		int sent = holdAfter < 0 ? body.length : Math.min(holdAfter, body.length);
		// a held reply is chunked, so that a dropped one ends without its last chunk
		exchange.sendResponseHeaders(status, sent < body.length ? 0 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body, 0, sent);
		if (sent < body.length) {
			out.flush();
			try {
				go.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			if (!rest) {
				throw new IOException("connection dropped");
			}
			out.write(body, sent, body.length - sent);
		}
		out.close();
	}
}
