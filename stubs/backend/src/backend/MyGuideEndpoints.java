/*
 * Stand-in for the two servers that take the user's own "My Guide" entries: the mail service that
 * sends an entry to an address (url_myguide_send, provider.php?request_id=contentupload) and the
 * publisher that collects entries for the guide (url_myguide_publish,
 * tmp/myguide/provider.php and provider_android_image.php?request_id=myguidepublish). Every
 * accepted entry is kept under STORE/myguide-send/<email>/ or STORE/myguide-publish/<content code>/
 * as <id>.properties (the request's parameters) with its picture <id>.jpg; published entries are
 * also appended to published.tlc there.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Properties;

class MyGuideEndpoints {

	static void register() {
		BackendServer.route("/myguide-send/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> q = BackendServer.query(exchange);
				String email = q.get("email");
				if (!"contentupload".equals(q.get("request_id")) || email == null || !email.matches("[^@/\\\\]+@[^@/\\\\]+")
						|| isEmpty(q.get("headline"))) {
					BackendServer.respond(exchange, 400, "status=400&message=email and headline required");
					return;
				}
				File dir = new File(BackendServer.STORE, "myguide-send/" + email);
				store(exchange, q, dir);
				BackendServer.respond(exchange, 200, "status=200&count=" + dir.list((d, n) -> n.endsWith(".properties")).length);
			}
		});
		BackendServer.route("/myguide-publish/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> q = BackendServer.query(exchange);
				String path = exchange.getRequestURI().getPath();
				if (!path.endsWith("/tmp/myguide/provider.php") && !path.endsWith("/tmp/myguide/provider_android_image.php")) {
					BackendServer.respond(exchange, 404, "not found");
					return;
				}
				if (!"myguidepublish".equals(q.get("request_id")) || isEmpty(q.get("authorname"))
						|| isEmpty(q.get("mailfrom")) || isEmpty(q.get("entry")) || !safe(q.get("contentcode"))) {
					BackendServer.respond(exchange, 400, "status=400");
					return;
				}
				File dir = new File(BackendServer.STORE, "myguide-publish/" + q.get("contentcode"));
				store(exchange, q, dir);
				String entry = q.get("entry").trim() + "\nauthor=" + q.get("authorname") + "\nNEXT=NEXT\n";
				Files.write(new File(dir, "published.tlc").toPath(), entry.getBytes(StandardCharsets.UTF_8),
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				// the image variant of the app accepts exactly this answer
				BackendServer.respond(exchange, 200, "status=200");
			}
		});
	}

	/** Keeps the parameters as <id>.properties and a posted picture as <id>.jpg. */
	private static void store(HttpExchange exchange, Map<String, String> q, File dir) throws IOException {
		String id = safe(q.get("id")) ? q.get("id") : String.valueOf(System.currentTimeMillis());
		dir.mkdirs();
		byte[] body = BackendServer.body(exchange);
		byte[] picture = BackendServer.uploadedFile(exchange, body);
		if (picture != null) {
			Files.write(new File(dir, id + ".jpg").toPath(), picture);
		}
		Properties properties = new Properties();
		properties.putAll(q);
		OutputStream out = new FileOutputStream(new File(dir, id + ".properties"));
		properties.store(out, null);
		out.close();
	}

	private static boolean isEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}

	/** A value that can name a file or folder. */
	static boolean safe(String value) {
		return value != null && value.matches("[A-Za-z0-9_.-]+") && !value.startsWith(".");
	}
}
