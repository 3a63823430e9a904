/*
 * Stand-in for the offline map servers: the tile archive server (url_offline_tiles), the vector map
 * server (url_offline_vector_maps), the older scout map server (url_scout_maps) and the guide
 * store's map server (url_guide_maps). Each answers a zip that it packs on request from the
 * guide's map data in stubs/backend/data/offmaps/<code>/ (made by make_map.sh there), or 404 where
 * the guide has none.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class OfflineMapEndpoints {

	static final File MAPS = new File(BackendServer.DATA, "offmaps");

	static void register() {
		// /offline-tiles/<code>/android_offmaps_<code>.zip -> the tiles as Mapnik/<z>/<x>/<y>.png
		BackendServer.route("/offline-tiles/", new MapHandler("android_offmaps_") {
			@Override
			void pack(File guide, String code, ZipOutputStream zip) throws IOException {
				File tiles = new File(guide, "tiles");
				if (!tiles.isDirectory()) {
					throw new IOException("no tiles");
				}
				addTree(zip, tiles, "");
			}
		});
		// /offline-vector-maps/<code>/android_map_<code>.zip -> android_map_<code>.map;
		// the store's /guide-maps/<code>/android_map_<code>.zip, the same
		MapHandler vectorMap = new MapHandler("android_map_") {
			@Override
			void pack(File guide, String code, ZipOutputStream zip) throws IOException {
				add(zip, "android_map_" + code + ".map", mapFile(guide, code));
			}
		};
		BackendServer.route("/offline-vector-maps/", vectorMap);
		BackendServer.route("/guide-maps/", vectorMap);
		// /scout-maps/<code>/android_map_libosm_<code>.zip -> android_map_libosm_<code>.map
		BackendServer.route("/scout-maps/", new MapHandler("android_map_libosm_") {
			@Override
			void pack(File guide, String code, ZipOutputStream zip) throws IOException {
				add(zip, "android_map_libosm_" + code + ".map", mapFile(guide, code));
			}
		});
	}

	static File mapFile(File guide, String code) throws IOException {
		File map = new File(guide, "android_map_" + code + ".map");
		if (!map.isFile()) {
			throw new IOException("no map");
		}
		return map;
	}

	/** Answers GET /<role>/<code>/<prefix><code>.zip with the zip packed from the guide's data. */
	abstract static class MapHandler implements HttpHandler {
		private final String prefix;

		MapHandler(String prefix) {
			this.prefix = prefix;
		}

		abstract void pack(File guide, String code, ZipOutputStream zip) throws IOException;

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			String[] parts = exchange.getRequestURI().getPath().split("/");
			// "", role, code, file
			if (parts.length != 4 || !parts[3].equals(prefix + parts[2] + ".zip") || parts[2].contains("..")) {
				BackendServer.respond(exchange, 404, "not found");
				return;
			}
			File guide = new File(MAPS, parts[2]);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				pack(guide, parts[2], zip);
			} catch (IOException e) {
				BackendServer.respond(exchange, 404, "no offline map for " + parts[2]);
				return;
			}
			BackendServer.respond(exchange, 200, "application/zip", bytes.toByteArray());
		}
	}

	static void addTree(ZipOutputStream zip, File dir, String path) throws IOException {
		File[] files = dir.listFiles();
		java.util.Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				// a folder's entry comes before its files, as zip -r packs them
				zip.putNextEntry(new ZipEntry(path + file.getName() + "/"));
				zip.closeEntry();
				addTree(zip, file, path + file.getName() + "/");
			} else {
				add(zip, path + file.getName(), file);
			}
		}
	}

	static void add(ZipOutputStream zip, String name, File file) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(Files.readAllBytes(file.toPath()));
		zip.closeEntry();
	}
}
