/*
 * Stand-in for the guide servers: the guide store (destination list, code check, download
 * confirmation, covers), the content package server (guide zips), the hotel provider (access
 * codes) and the content update server. Everything is answered from stubs/backend/data/guides:
 * one flat folder of tlc files per guide (<code>/), the partner's store list
 * (store_<partner id>.tlc), the covers of its guides and of the bundled one (covers/<code>.png),
 * the access codes (codes.txt), the hotel items (hotels/) and the updates of guides
 * (updates/<code>/). Guide and update zips are built from those folders on every request.
 * Downloads the store app confirms are kept under the store folder (guides/). The store's guide
 * maps are served by OfflineMapEndpoints.
 *
 * The store app turns "http:" in a zip URL into "https:", so the store's zips are also served
 * over TLS on TLS_PORT, with a certificate for localhost made once by the JDK's keytool
 * (TLS_KEYSTORE, password TLS_PASSWORD); a client trusts it by that key store.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GuideEndpoints {

	static final File GUIDES = new File(BackendServer.DATA, "guides");
	static final File KEPT = new File(BackendServer.STORE, "guides");

	public static final int TLS_PORT = 8443;
	public static final File TLS_KEYSTORE = new File(KEPT, "localhost.p12");
	public static final String TLS_PASSWORD = "backend";

	static final String BASE = "http://localhost:" + BackendServer.PORT + "/";

	static void register() throws IOException {
		KEPT.mkdirs();
		BackendServer.route("/guide-store/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				store(exchange);
			}
		});
		final HttpHandler zips = new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				guideZip(exchange);
			}
		};
		BackendServer.route("/content-packages/", zips);
		BackendServer.route("/thumbnails/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				cover(exchange);
			}
		});
		BackendServer.route("/hotel-provider/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				hotel(exchange);
			}
		});
		BackendServer.route("/content-updates/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				update(exchange);
			}
		});
		startTls(zips);
	}

	/** The store's destination list, code check and download confirmation. */
	static void store(HttpExchange exchange) throws IOException {
		Map<String, String> q = BackendServer.query(exchange);
		String request = String.valueOf(q.get("request_id"));
		if (request.equals("get_destinations")) {
			BackendServer.respond(exchange, 200, "application/json; charset=UTF-8", destinationsJson(q.get("pid")).getBytes(StandardCharsets.UTF_8));
		} else if (request.equals("get_content_per_code")) {
			BackendServer.respond(exchange, 200, checkCode(q));
		} else if (request.equals("store_download")) {
			String line = q.get("code") + "\t" + q.get("pid") + "\t" + q.get("device_id") + "\t" + q.get("app_version") + "\n";
			Files.write(new File(KEPT, "downloads.txt").toPath(), line.getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			BackendServer.respond(exchange, 200, "OK");
		} else {
			BackendServer.respond(exchange, 400, "status=4400&message=unknown request " + request);
		}
	}

	/** The partner's store list as the store app reads it: {"destinations":[...]} or {"error":...}. */
	static String destinationsJson(String partner) throws IOException {
		File list = new File(GUIDES, "store_" + partner + ".tlc");
		if (partner == null || !partner.matches("[A-Za-z0-9_]+") || !list.isFile()) {
			return "{\"error\":\"unknown partner\"}";
		}
		StringBuilder json = new StringBuilder("{\"destinations\":[");
		String sep = "";
		for (Map<String, String> item : items(list)) {
			json.append(sep).append("{\"code\":").append(Integer.parseInt(item.get("code")));
			for (Map.Entry<String, String> e : item.entrySet()) {
				if (!e.getKey().equals("code")) {
					json.append(",\"").append(e.getKey()).append("\":\"").append(e.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
				}
			}
			json.append('}');
			sep = ",";
		}
		return json.append("]}").toString();
	}

	/**
	 * An access code of codes.txt (or, with premium=true, the content code of a guide)
	 * answers "<zip URL>&<content code>"; a code given for another store entry
	 * (did) or an unknown one answers "status=4000&message=...".
	 */
	static String checkCode(Map<String, String> q) throws IOException {
		String code = String.valueOf(q.get("code")).trim();
		String guide = null;
		if ("true".equals(q.get("premium"))) {
			guide = code;
		} else {
			String[] entry = codes().get(code.toUpperCase());
			if (entry != null) {
				guide = entry[0];
				String did = q.get("did");
				if (did != null && did.length() > 0 && !did.equals(storeId(q.get("pid"), guide))) {
					return "status=4010&message=Dieser Code gilt für einen anderen Reiseführer.";
				}
			}
		}
		if (guide == null || !isGuide(guide)) {
			return "status=4000&message=Der Code \u201e" + code + "\u201c ist ungültig.";
		}
		return "https://localhost:" + TLS_PORT + "/guide-store/content/" + guide + ".zip&" + guide;
	}

	static String storeId(String partner, String guide) throws IOException {
		if (partner == null || !partner.matches("[A-Za-z0-9_]+")) {
			return null;
		}
		for (Map<String, String> item : items(new File(GUIDES, "store_" + partner + ".tlc"))) {
			if (guide.equals(item.get("contentcode"))) {
				return item.get("code");
			}
		}
		return null;
	}

	/** Guide zips: content/<code>[_en]_content.zip or content/<code>.zip, flat, from guides/<code>/. */
	static void guideZip(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath();
		name = name.substring(name.lastIndexOf('/') + 1);
		String guide = name.replaceAll("(_en)?_content\\.zip$|\\.zip$", "");
		if (!name.endsWith(".zip") || !isGuide(guide)) {
			BackendServer.respond(exchange, 404, "no guide " + guide);
			return;
		}
		BackendServer.respond(exchange, 200, "application/zip", zip(new File(GUIDES, guide).listFiles()));
	}

	/**
	 * thumbnails/<partner id without "_">/<code>: the cover of that entry of the partner's store
	 * list; a guide on the device asks with its content code, which is its cover's name.
	 */
	static void cover(HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getPath().split("/");
		// "", "thumbnails", partner, code
		String guide = parts.length == 4 ? parts[3] : null;
		for (File list : guide != null ? GUIDES.listFiles() : new File[0]) {
			if (list.getName().replace("_", "").equals("store" + parts[2] + ".tlc")) {
				for (Map<String, String> item : items(list)) {
					if (parts[3].equals(item.get("code"))) {
						guide = item.get("contentcode");
					}
				}
			}
		}
		BackendServer.respondFile(exchange, new File(GUIDES, "covers/" + guide + ".png"), "image/png");
	}

	/**
	 * provider.php?request_id=get_content_per_code&code=...: the hotel item of a hotel code
	 * (codes.txt third column) as tlc, with the guide as contentcode and its image (hall) as
	 * a URL of this server; else "status=4000&message=...". Its image: images/<name>.
	 */
	static void hotel(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/hotel-provider/images/")) {
			String name = path.substring(path.lastIndexOf('/') + 1);
			BackendServer.respondFile(exchange, new File(GUIDES, "hotels/" + name), "image/jpeg");
			return;
		}
		Map<String, String> q = BackendServer.query(exchange);
		String[] entry = codes().get(String.valueOf(q.get("code")).trim().toUpperCase());
		if (!"get_content_per_code".equals(q.get("request_id")) || entry == null || entry.length < 2) {
			BackendServer.respond(exchange, 200, "status=4000&message=invalid code");
			return;
		}
		StringBuilder tlc = new StringBuilder();
		for (String line : Files.readAllLines(new File(GUIDES, "hotels/" + entry[1]).toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("hall=")) {
				line = "hall=" + BASE + "hotel-provider/images/" + line.substring(5);
			}
			if (!line.startsWith("contentcode=") && !line.startsWith("NEXT=")) {
				tlc.append(line).append('\n');
			}
		}
		tlc.append("contentcode=").append(entry[0]).append("\nNEXT=NEXT\n");
		BackendServer.respond(exchange, 200, tlc.toString());
	}

	/**
	 * app_provider.php?request_id=contentUpdateCheck&code=<guide>&content_version=<tlc>:
	 * an update waits when updates/<guide>/content_version.tlc has a later date than the one
	 * sent; update/<guide>.zip holds the files of updates/<guide>/.
	 */
	static void update(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/content-updates/update/")) {
			String guide = path.substring(path.lastIndexOf('/') + 1).replaceAll("\\.zip$", "");
			File folder = new File(GUIDES, "updates/" + guide);
			if (!guide.matches("[A-Za-z0-9_]+") || !folder.isDirectory()) {
				BackendServer.respond(exchange, 404, "no update for " + guide);
				return;
			}
			BackendServer.respond(exchange, 200, "application/zip", zip(folder.listFiles()));
			return;
		}
		Map<String, String> q = BackendServer.query(exchange);
		String guide = String.valueOf(q.get("code"));
		File version = new File(GUIDES, "updates/" + guide + "/content_version.tlc");
		String have = attribute(String.valueOf(q.get("content_version")), "date");
		Map<String, String> next = guide.matches("[A-Za-z0-9_]+") && version.isFile() ? items(version).get(0) : null;
		if (next == null || (have != null && have.compareTo(next.get("date")) >= 0)) {
			BackendServer.respond(exchange, 200, "<response><status>200</status><message>OK</message></response>");
			return;
		}
		BackendServer.respond(exchange, 200, "<response><status>600</status>"
				+ "<message>Neue Inhalte: " + next.get("headline") + ". Jetzt laden?</message>"
				+ "<url>" + BASE + "content-updates/update/" + guide + ".zip</url>"
				+ "<post_message>" + next.get("beschreibung") + "</post_message></response>");
	}

	/** codes.txt: "<code> <guide> [<hotel item file>]" per line, # starts a comment. */
	static Map<String, String[]> codes() throws IOException {
		Map<String, String[]> codes = new LinkedHashMap<>();
		for (String line : Files.readAllLines(new File(GUIDES, "codes.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
			if (fields.length >= 2) {
				codes.put(fields[0].toUpperCase(), Arrays.copyOfRange(fields, 1, fields.length));
			}
		}
		return codes;
	}

	static boolean isGuide(String code) {
		return code.matches("[A-Za-z0-9_]+") && new File(GUIDES, code + "/main.tlc").isFile();
	}

	/** The items of a tlc file (name=value lines, NEXT=NEXT ends an item, ; starts a comment). */
	static List<Map<String, String>> items(File tlc) throws IOException {
		List<Map<String, String>> items = new ArrayList<>();
		if (!tlc.isFile()) {
			return items;
		}
		Map<String, String> item = new LinkedHashMap<>();
		for (String line : Files.readAllLines(tlc.toPath(), StandardCharsets.UTF_8)) {
			int eq = line.indexOf('=');
			if (line.startsWith(";") || eq < 0) {
				continue;
			}
			if (line.startsWith("NEXT=")) {
				items.add(item);
				item = new LinkedHashMap<>();
			} else {
				item.put(line.substring(0, eq), line.substring(eq + 1));
			}
		}
		return items;
	}

	static String attribute(String tlc, String name) {
		for (String line : tlc.split("\n")) {
			if (line.startsWith(name + "=")) {
				return line.substring(name.length() + 1).trim();
			}
		}
		return null;
	}

	/** A flat zip of the given files (folders are left out). */
	static byte[] zip(File[] files) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		Arrays.sort(files);
		for (File file : files) {
			if (file.isFile()) {
				zip.putNextEntry(new ZipEntry(file.getName()));
				zip.write(Files.readAllBytes(file.toPath()));
				zip.closeEntry();
			}
		}
		zip.close();
		return bytes.toByteArray();
	}

	/** The store's zips over TLS, with a key for localhost made once by keytool. */
	static void startTls(final HttpHandler zips) throws IOException {
		try {
			if (!TLS_KEYSTORE.isFile()) {
				Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
						"-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
						"-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
						"-keystore", TLS_KEYSTORE.getPath(), "-storepass", TLS_PASSWORD, "-keypass", TLS_PASSWORD)
						.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
				if (keytool.waitFor() != 0) {
					throw new IOException("keytool failed");
				}
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(TLS_KEYSTORE)) {
				keys.load(in, TLS_PASSWORD.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, TLS_PASSWORD.toCharArray());
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
			HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", TLS_PORT), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(tls));
			server.createContext("/guide-store/content/", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					try {
						zips.handle(exchange);
					} finally {
						exchange.close();
					}
				}
			});
			server.start();
		} catch (java.net.BindException e) {
			// another process serves it already, as with the plain server
		} catch (InterruptedException | java.security.GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
}
