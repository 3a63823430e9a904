/*
 * Stand-in for the "customer media" servers that take the user's photos of a place: the web app
 * where users register, log in, see their profile and read the licence (url_comments_webapp,
 * cm.php?p=...) and the upload server (url_customer_media, customer_content_v1.php). The web pages
 * talk back to the app as its web view expects, by sending it to wellatix://?action=...; a login
 * hands the app "&user=<name>&token=<token>", which the app appends to every upload. Users are
 * data/comments-webapp/users.properties plus those registered (STORE/comments-webapp/users.properties),
 * tokens of logins are kept in STORE/comments-webapp/tokens.properties. An upload from a logged-in
 * user with a geotag is kept as STORE/customer-media/<code>/<file> and <code>.properties and answered
 * with that customer-media code.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

class CustomerMediaEndpoints {

	private static final File WEBAPP = new File(BackendServer.STORE, "comments-webapp");
	private static final File MEDIA = new File(BackendServer.STORE, "customer-media");

	static void register() {
		BackendServer.route("/comments-webapp/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				webapp(exchange, BackendServer.query(exchange));
			}
		});
		BackendServer.route("/customer-media/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				upload(exchange, BackendServer.query(exchange));
			}
		});
	}

	private static synchronized void webapp(HttpExchange exchange, Map<String, String> q) throws IOException {
		String page = String.valueOf(q.get("p"));
		String user = q.get("user");
		Properties users = load(new File(BackendServer.DATA, "comments-webapp/users.properties"));
		Properties registered = load(new File(WEBAPP, "users.properties"));
		users.putAll(registered);
		if (page.equals("login") && user != null) {
			if (q.get("password") == null || !q.get("password").equals(users.getProperty(user))) {
				html(exchange, "Anmelden", "<p>Name oder Passwort falsch.</p>" + form("login", q));
				return;
			}
			String token = UUID.randomUUID().toString();
			Properties tokens = load(new File(WEBAPP, "tokens.properties"));
			tokens.setProperty(user, token);
			save(tokens, new File(WEBAPP, "tokens.properties"));
			callback(exchange, "wellatix://?action=login&user=" + encode(user) + "&token=" + token);
		} else if (page.equals("login")) {
			html(exchange, "Anmelden", form("login", q) + "<p><a href=\"cm.php?p=registration&amp;lang=" + q.get("lang")
					+ "\">Registrieren</a></p>");
		} else if (page.equals("registration") && user != null) {
			if (users.containsKey(user) || !MyGuideEndpoints.safe(user) || q.get("password") == null || q.get("password").isEmpty()) {
				html(exchange, "Registrieren", "<p>Dieser Name ist vergeben oder ungültig.</p>" + form("registration", q));
				return;
			}
			registered.setProperty(user, q.get("password"));
			save(registered, new File(WEBAPP, "users.properties"));
			callback(exchange, "wellatix://?action=registered&message=" + encode("Registrierung erfolgreich. Bitte melde dich an."));
		} else if (page.equals("registration")) {
			html(exchange, "Registrieren", form("registration", q));
		} else if (page.equals("profile") && loggedIn(q)) {
			String[] own = MEDIA.list((dir, name) -> name.endsWith(".properties")
					&& user.equals(load(new File(dir, name)).getProperty("user")));
			html(exchange, "Profil", "<p>" + user + ": " + (own == null ? 0 : own.length) + " Bilder veröffentlicht.</p>"
					+ "<p><a href=\"wellatix://?action=logout&amp;message=" + encode("Abgemeldet.") + "\">Abmelden</a></p>");
		} else if (page.equals("profile")) {
			callback(exchange, "wellatix://?action=logout&message=" + encode("Bitte melde dich erneut an."));
		} else if (page.equals("lizenz")) {
			BackendServer.respondFile(exchange, new File(BackendServer.DATA, "comments-webapp/lizenz.html"), "text/html; charset=UTF-8");
		} else {
			BackendServer.respond(exchange, 404, "not found");
		}
	}

	private static synchronized void upload(HttpExchange exchange, Map<String, String> q) throws IOException {
		if (!exchange.getRequestURI().getPath().endsWith("/customer_content_v1.php") || !"newcontent".equals(q.get("request_id"))) {
			BackendServer.respond(exchange, 404, "not found");
			return;
		}
		byte[] picture = BackendServer.uploadedFile(exchange, BackendServer.body(exchange));
		String problem = !loggedIn(q) ? "Bitte melde dich an."
				: !isNumber(q.get("geotag_latitude")) || !isNumber(q.get("geotag_longitude")) ? "Das Bild hat keinen Ort."
				: picture == null || picture.length == 0 || !MyGuideEndpoints.safe(q.get("filename")) ? "Kein Bild erhalten." : null;
		if (problem != null) {
			answer(exchange, "<status>400</status><message>" + problem + "</message>");
			return;
		}
		MEDIA.mkdirs();
		String code = "CM" + (1000 + MEDIA.list((dir, name) -> name.endsWith(".properties")).length);
		Files.write(new File(MEDIA, code + "_" + q.get("filename") + "_org.jpg").toPath(), picture);
		Properties properties = new Properties();
		properties.putAll(q);
		properties.remove("token");
		save(properties, new File(MEDIA, code + ".properties"));
		answer(exchange, "<status>200</status><customermedia_code>" + code + "</customermedia_code><message>Bild " + code
				+ " veröffentlicht.</message>");
	}

	private static boolean loggedIn(Map<String, String> q) {
		String token = q.get("token");
		return q.get("user") != null && token != null && token.equals(load(new File(WEBAPP, "tokens.properties")).getProperty(q.get("user")));
	}

	private static boolean isNumber(String value) {
		try {
			Double.parseDouble(value);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	private static String form(String page, Map<String, String> q) {
		return "<form action=\"cm.php\" method=\"get\"><input type=\"hidden\" name=\"p\" value=\"" + page + "\">"
				+ "<input type=\"hidden\" name=\"lang\" value=\"" + q.get("lang") + "\">"
				+ "<p>Name <input name=\"user\"></p><p>Passwort <input name=\"password\" type=\"password\"></p>"
				+ "<p><input type=\"submit\" value=\"OK\"></p></form>";
	}

	/** Sends the web view on to the app's callback, as a redirect with a link for browsers that stop. */
	private static void callback(HttpExchange exchange, String url) throws IOException {
		exchange.getResponseHeaders().set("Location", url);
		BackendServer.respond(exchange, 302, "text/html; charset=UTF-8",
				("<html><body><a href=\"" + url.replace("&", "&amp;") + "\">Weiter</a></body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private static void html(HttpExchange exchange, String title, String body) throws IOException {
		BackendServer.respond(exchange, 200, "text/html; charset=UTF-8",
				("<html><head><title>" + title + "</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	/** The app reads the answer as Latin-1. */
	private static void answer(HttpExchange exchange, String content) throws IOException {
		BackendServer.respond(exchange, 200, "text/xml; charset=ISO-8859-1",
				("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><tm_response>" + content + "</tm_response>")
						.getBytes(StandardCharsets.ISO_8859_1));
	}

	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private static Properties load(File file) {
		Properties properties = new Properties();
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return properties;
	}

	private static void save(Properties properties, File file) throws IOException {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		}
	}
}
