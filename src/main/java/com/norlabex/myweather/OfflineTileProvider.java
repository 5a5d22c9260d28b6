/*
 * Reads GoogleMap tile-overlay images from assets at tiles/zoom/x/y.png and returns the bytes as
 * 256-pixel tiles. A tile missing from assets, or any read failure, gives NO_TILE, so the map
 * draws nothing in that square.
 */
package com.norlabex.myweather;

import android.content.res.AssetManager;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Serves map tiles for the offline map from the app's assets, laid out as tiles/zoom/x/y.png.
 */
public class OfflineTileProvider implements TileProvider {

    private static final int TILE_SIZE = 256;
    private AssetManager assets;

    public OfflineTileProvider(AssetManager assets) {
        this.assets = assets;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        try {
            InputStream in = assets.open("tiles/" + zoom + "/" + x + "/" + y + ".png");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream. Until then the loop copies chunks of up to 8 KB
            // into the output buffer.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new Tile(TILE_SIZE, TILE_SIZE, out.toByteArray());
        } catch (IOException e) {
            return NO_TILE;
        }
    }
}
