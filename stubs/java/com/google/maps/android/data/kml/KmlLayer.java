// Stand-in for android-maps-utils' KmlLayer (stubs/): it needs the Play-services map, which is a
// stand-in here. Reads the KML's placemarks and ground overlays and puts them on the stand-in map:
// points as markers, lines and polygons as polylines, ground overlays by their LatLonBox.
package com.google.maps.android.data.kml;

import android.content.Context;
import android.util.Xml;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KmlLayer {
    private final GoogleMap map;
    private final List<MarkerOptions> points = new ArrayList<>();
    private final List<PolylineOptions> lines = new ArrayList<>();
    private final List<GroundOverlayOptions> overlays = new ArrayList<>();
    private final List<Runnable> removers = new ArrayList<>();

    public KmlLayer(GoogleMap map, InputStream stream, Context context) throws XmlPullParserException, IOException {
        this.map = map;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(stream, null);
        String name = null;
        String geometry = null;
        Map<String, Double> box = new HashMap<>();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String tag = parser.getName();
            if (event == XmlPullParser.END_TAG && tag.equals("GroundOverlay")) {
                // Here a ground overlay gets only its LatLonBox and no image, while the real
                // KmlLayer fetches and shows its Icon image.
                overlays.add(new GroundOverlayOptions().positionFromBounds(new LatLngBounds(
                        new LatLng(box.get("south"), box.get("west")), new LatLng(box.get("north"), box.get("east")))));
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            switch (tag) {
                case "Placemark":
                case "GroundOverlay":
                    name = null;
                    break;
                case "name":
                    name = parser.nextText().trim();
                    break;
                case "Point":
                case "LineString":
                case "LinearRing":
                    // LinearRings, polygon edges included, become polylines here, while the real
                    // KmlLayer draws polygons as filled Polygon shapes.
                    geometry = tag;
                    break;
                case "north":
                case "south":
                case "east":
                case "west":
                    box.put(tag, Double.parseDouble(parser.nextText().trim()));
                    break;
                case "coordinates":
                    List<LatLng> coordinates = new ArrayList<>();
                    for (String tuple : parser.nextText().trim().split("\\s+")) {
                        String[] lngLat = tuple.split(",");
                        coordinates.add(new LatLng(Double.parseDouble(lngLat[1]), Double.parseDouble(lngLat[0])));
                    }
                    if ("Point".equals(geometry)) {
                        points.add(new MarkerOptions().position(coordinates.get(0)).title(name));
                    } else {
                        lines.add(new PolylineOptions().add(coordinates.toArray(new LatLng[0])));
                    }
                    break;
                default:
                    // Styles and all other KML elements are skipped here, while the real KmlLayer
                    // applies styles to what it draws.
                    break;
            }
        }
    }

    public void addLayerToMap() {
        for (MarkerOptions options : points) {
            Marker marker = map.addMarker(options);
            removers.add(marker::remove);
        }
        for (PolylineOptions options : lines) {
            Polyline line = map.addPolyline(options);
            removers.add(line::remove);
        }
        for (GroundOverlayOptions options : overlays) {
            GroundOverlay overlay = map.addGroundOverlay(options);
            removers.add(overlay::remove);
        }
    }

    public void removeLayerFromMap() {
        for (Runnable remover : removers) {
            remover.run();
        }
        removers.clear();
    }
}
