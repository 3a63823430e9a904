/*
 * Stand-in for the guide's feedback, recommend, newsletter, weather and content image
 * servers. Posted feedback, recommendations and sign-ups are kept under
 * STORE/<topic>/ (their parameters as name=value lines, an uploaded photo beside them); the
 * weather forecast is computed from data/weather/<city code>.txt for the asked language and
 * the days from today; images are served from data/images/.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class ServiceEndpoints {

	static void register() {
		BackendServer.route("/feedback/", upload("feedback", "provider.php", "feedbackupload_get_param", "id", "mailfrom", "msg"));
		BackendServer.route("/recommend/", upload("recommend", "provider.php", "recommendupload_get_param", "id", "mailfrom", "mailto", "msg"));
		BackendServer.route("/newsletter/", upload("newsletter", "GuideService/service", "newsletterupload_get_param", "absender", "absender", "empfaenger"));
		BackendServer.route("/weather/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				weather(exchange);
			}
		});
		BackendServer.route("/content-images/content/", images("content"));
		BackendServer.route("/travelguide-images/content/", images("content"));
		BackendServer.route("/impression-images/content/", images("content"));
		BackendServer.route("/comments-images/images/", images("comments"));
	}

	/**
	 * A POST with its parameters in the query string and an optional multipart photo: stored as
	 * STORE/<topic>/<value of keyParam>.txt (+ .jpg). Answers status=200, or status=400 with a
	 * message when the request or a required parameter is missing.
	 */
	private static HttpHandler upload(final String topic, final String path, final String requestId,
			final String keyParam, final String... required) {
		return new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				if (!exchange.getRequestURI().getPath().endsWith("/" + path)) {
					BackendServer.respond(exchange, 404, "not found");
					return;
				}
				if (!"POST".equals(exchange.getRequestMethod())) {
					BackendServer.respond(exchange, 405, "POST only");
					return;
				}
				byte[] body = BackendServer.body(exchange);
				Map<String, String> params = BackendServer.query(exchange);
				if (!requestId.equals(params.get("request_id"))) {
					BackendServer.respond(exchange, 200, "status=400&message=unknown request_id");
					return;
				}
				for (String name : required) {
					String value = params.get(name);
					if (value == null || value.trim().isEmpty()) {
						BackendServer.respond(exchange, 200, "status=400&message=missing " + name);
						return;
					}
				}
				String key = params.get(keyParam);
				key = (key == null || key.isEmpty() ? String.valueOf(System.currentTimeMillis()) : key).replaceAll("[^A-Za-z0-9@._-]", "_");
				File folder = new File(BackendServer.STORE, topic);
				folder.mkdirs();
				StringBuilder text = new StringBuilder();
				for (Map.Entry<String, String> param : params.entrySet()) {
					text.append(param.getKey()).append('=').append(param.getValue()).append('\n');
				}
				Files.write(new File(folder, key + ".txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
				byte[] photo = BackendServer.uploadedFile(exchange, body);
				if (photo != null) {
					Files.write(new File(folder, key + ".jpg").toPath(), photo);
				}
				BackendServer.respond(exchange, 200, "status=200");
			}
		};
	}

	/**
	 * GET /weather/weather/<city code>/<language>: one tlc item a day from today, from the rows
	 * "icon;min;max;text de;text en" of data/weather/<city code>.txt.
	 */
	private static void weather(HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getPath().split("/");
		// "", "weather", "weather", code, language
		if (parts.length != 5 || !"weather".equals(parts[2]) || !parts[3].matches("[A-Za-z0-9_-]+")) {
			BackendServer.respond(exchange, 404, "not found");
			return;
		}
		File data = new File(BackendServer.DATA, "weather/" + parts[3].toUpperCase(Locale.ROOT) + ".txt");
		if (!data.isFile()) {
			BackendServer.respond(exchange, 404, "no weather for " + parts[3]);
			return;
		}
		Locale locale = new Locale(parts[4]);
		boolean german = "de".equals(parts[4]);
		StringBuilder tlc = new StringBuilder();
		LocalDate day = LocalDate.now();
		List<String> rows = Files.readAllLines(data.toPath(), StandardCharsets.UTF_8);
		for (String row : rows) {
			if (row.trim().isEmpty() || row.startsWith("#")) {
				continue;
			}
			String[] f = row.split(";");
			tlc.append("headline=").append(f[0]).append('\n');
			tlc.append("cat=").append(day.getDayOfWeek().getDisplayName(TextStyle.FULL, locale))
					.append(", ").append(day.getDayOfMonth()).append('.').append(day.getMonthValue()).append(".\n");
			tlc.append("beschreibung=").append(german ? f[3] : f[4]).append('\n');
			tlc.append("type=").append(f[1]).append('#').append(f[2]).append('\n');
			tlc.append("NEXT=NEXT\n");
			day = day.plusDays(1);
		}
		BackendServer.respond(exchange, 200, tlc.toString());
	}

	/** Serves data/images/<folder>/ + the path after the route, e.g. <cc>/all/tn_<image>.jpg. */
	private static HttpHandler images(final String folder) {
		return new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				String rest = path.substring(exchange.getHttpContext().getPath().length());
				File root = new File(BackendServer.DATA, "images/" + folder);
				File file = new File(root, rest).toPath().normalize().toFile();
				if (!file.toPath().startsWith(root.toPath().normalize())) {
					BackendServer.respond(exchange, 404, "not found");
					return;
				}
				BackendServer.respondFile(exchange, file, "image/jpeg");
			}
		};
	}
}
