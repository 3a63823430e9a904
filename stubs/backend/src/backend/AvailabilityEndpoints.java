/*
 * Stand-in for the availability server (url_availability), which tells for a stay which of the
 * asked accommodations are free. GET php/belegungsplan2/checkbelegung.php?von=YYYY-MM-DD&bis=YYYY-MM-DD
 * &LOID=<id>,<id>... answers with an XML list <frei>ID</frei> of the asked ids that it knows and
 * that have no booking overlapping the stay [von, bis); the bookings are in data/availability/belegung.csv.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Map;

class AvailabilityEndpoints {

	static final File BOOKINGS = new File(BackendServer.DATA, "availability/belegung.csv");

	static void register() {
		BackendServer.route("/availability/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				if (!exchange.getRequestURI().getPath().equals("/availability/php/belegungsplan2/checkbelegung.php")) {
					BackendServer.respond(exchange, 404, "not found");
					return;
				}
				Map<String, String> query = BackendServer.query(exchange);
				LocalDate from;
				LocalDate to;
				try {
					from = LocalDate.parse(query.get("von"));
					to = LocalDate.parse(query.get("bis"));
				} catch (DateTimeParseException | NullPointerException e) {
					BackendServer.respond(exchange, 400, "von and bis must be dates YYYY-MM-DD");
					return;
				}
				StringBuilder answer = new StringBuilder("<belegung von=\"" + from + "\" bis=\"" + to + "\">\n");
				String ids = query.get("LOID");
				for (String id : ids == null ? new String[0] : ids.split(",")) {
					if (isFree(id.trim(), from, to)) {
						answer.append("<frei>").append(id.trim()).append("</frei>\n");
					}
				}
				BackendServer.respond(exchange, 200, "text/xml; charset=UTF-8",
						answer.append("</belegung>\n").toString().getBytes(StandardCharsets.UTF_8));
			}
		});
	}

	/** Known to the server and no booking [arrival, departure) overlaps the stay [from, to). */
	static boolean isFree(String id, LocalDate from, LocalDate to) throws IOException {
		boolean known = false;
		for (String line : Files.readAllLines(BOOKINGS.toPath(), StandardCharsets.UTF_8)) {
			String[] fields = line.trim().split(";");
			if (line.startsWith("#") || !fields[0].equals(id)) {
				continue;
			}
			known = true;
			if (fields.length == 3 && LocalDate.parse(fields[1]).isBefore(to) && from.isBefore(LocalDate.parse(fields[2]))) {
				return false;
			}
		}
		return known;
	}
}
