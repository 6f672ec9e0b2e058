// Stand-in for the android-maps-utils KmlLayer (served, but draws through the Maps SDK): parses KML containers and line strings, draws nothing.
package com.google.maps.android.data.kml;

import android.content.Context;
import android.util.Xml;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.data.Geometry;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Reads Document/Folder nesting, and Placemarks holding a LineString or a MultiGeometry (only its
 * LineStrings are kept). Placemarks without either, styles and other elements are skipped.
 */
public class KmlLayer {

    /**
     * Parses the KML in one pass, keeping a stack of open Document and Folder elements;
     * addLayerToMap only adds this layer, once, to the map stub's layer list.
     */
    private final GoogleMap map;
    private final List<KmlContainer> containers = new ArrayList<>();

    public KmlLayer(GoogleMap map, int resourceId, Context context) throws XmlPullParserException, IOException {
        this.map = map;
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            parse(in);
        }
    }

    public KmlLayer(GoogleMap map, InputStream stream, Context context) throws XmlPullParserException, IOException {
        this.map = map;
        parse(stream);
    }

    public void addLayerToMap() {
        if (!map.getKmlLayers().contains(this)) {
            map.getKmlLayers().add(this);
        }
    }

    public boolean hasContainers() {
        return !containers.isEmpty();
    }

    public Iterable<KmlContainer> getContainers() {
        return containers;
    }

    private void parse(InputStream stream) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(stream, null);
        Deque<KmlContainer> open = new ArrayDeque<>();
        boolean inPlacemark = false;
        boolean inLineString = false;
        Geometry geometry = null;
        ArrayList<Geometry> multi = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if (name.equals("Document") || name.equals("Folder")) {
                    KmlContainer container = new KmlContainer();
                    (open.isEmpty() ? containers : open.peek().containers).add(container);
                    open.push(container);
                } else if (name.equals("Placemark")) {
                    inPlacemark = true;
                    geometry = null;
                    multi = null;
                } else if (name.equals("MultiGeometry") && inPlacemark && multi == null) {
                    multi = new ArrayList<>();
                } else if (name.equals("LineString")) {
                    inLineString = true;
                } else if (name.equals("coordinates") && inPlacemark && inLineString) {
                    KmlLineString line = new KmlLineString(parseCoordinates(parser.nextText()));
                    if (multi != null) {
                        multi.add(line);
                    } else if (geometry == null) {
                        geometry = line;
                    }
                }
            } else if (event == XmlPullParser.END_TAG) {
                if (name.equals("Document") || name.equals("Folder")) {
                    open.pop();
                } else if (name.equals("LineString")) {
                    inLineString = false;
                } else if (name.equals("Placemark")) {
                    if (geometry == null && multi != null && !multi.isEmpty()) {
                        geometry = new KmlMultiGeometry(multi);
                    }
                    // A Placemark outside every Document and Folder is dropped here, whereas the
                    // library keeps it among the layer's own placemarks.
                    if (geometry != null && !open.isEmpty()) {
                        open.peek().placemarks.add(new KmlPlacemark(geometry));
                    }
                    inPlacemark = false;
                }
            }
        }
    }

    /** Whitespace-separated "lng,lat[,alt]" tuples. */
    private static ArrayList<LatLng> parseCoordinates(String text) throws XmlPullParserException {
        ArrayList<LatLng> points = new ArrayList<>();
        for (String tuple : text.trim().split("\\s+")) {
            if (tuple.isEmpty()) {
                continue;
            }
            String[] parts = tuple.split(",");
            try {
                points.add(new LatLng(Double.parseDouble(parts[1]), Double.parseDouble(parts[0])));
            } catch (RuntimeException e) {
                throw new XmlPullParserException("Bad KML coordinates: " + tuple);
            }
        }
        return points;
    }
}
