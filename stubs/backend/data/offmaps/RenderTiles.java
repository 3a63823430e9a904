// Data tool of the backend stand-in: renders the tile archive of the offline tile server from the
// sample Mapsforge map (run by make_map.sh, not part of the build).
import java.io.File;
import javax.imageio.ImageIO;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.awt.graphics.AwtGraphicFactory;
import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.mapsforge.map.layer.labels.TileBasedLabelStore;
import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import org.mapsforge.map.layer.renderer.RendererJob;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;

/** Renders the 256-pixel PNG tiles of a map file's area: java RenderTiles.java MAP OUTDIR MINZOOM MAXZOOM */
public class RenderTiles {
	public static void main(String[] a) throws Exception {
		MapFile map = new MapFile(new File(a[0]));
		DisplayModel model = new DisplayModel();
		model.setFixedTileSize(256);
		RenderThemeFuture theme = new RenderThemeFuture(AwtGraphicFactory.INSTANCE, InternalRenderTheme.DEFAULT, model);
		theme.run();
		InMemoryTileCache cache = new InMemoryTileCache(64);
		DatabaseRenderer renderer = new DatabaseRenderer(map, AwtGraphicFactory.INSTANCE, cache, new TileBasedLabelStore(64), true, false, null);
		var box = map.boundingBox();
		int n = 0;
		for (int z = Integer.parseInt(a[2]); z <= Integer.parseInt(a[3]); z++) {
			int x0 = MercatorProjection.longitudeToTileX(box.minLongitude, (byte) z), x1 = MercatorProjection.longitudeToTileX(box.maxLongitude, (byte) z);
			int y0 = MercatorProjection.latitudeToTileY(box.maxLatitude, (byte) z), y1 = MercatorProjection.latitudeToTileY(box.minLatitude, (byte) z);
			for (int x = x0; x <= x1; x++) {
				for (int y = y0; y <= y1; y++) {
					Tile tile = new Tile(x, y, (byte) z, 256);
					var bitmap = renderer.executeJob(new RendererJob(tile, map, theme, model, 1f, false, false));
					File out = new File(a[1], "Mapnik/" + z + "/" + x + "/" + y + ".png");
					out.getParentFile().mkdirs();
					ImageIO.write(AwtGraphicFactory.getBitmap(bitmap), "png", out);
					n++;
				}
			}
		}
		System.out.println(n + " tiles");
		System.exit(0);
	}
}
