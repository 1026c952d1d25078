package sunyu.toolkit.jts;

import org.locationtech.jts.algorithm.hull.ConcaveHull;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.util.GeometryTransformer;
import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.io.WKTReader;

/**
 * Stand-in for the sunyu toolkit's JtsTool: geometry on lon/lat points ("x y" = "lon lat"),
 * distances and areas in metres.
 */
public class JtsTool {

    public static final JtsTool INSTANCT = new JtsTool();

    private static final double EARTH_RADIUS = 6378137.0;

    /**
     * Great-circle distance in metres between two lon/lat points.
     */
    public double pointDistance(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    public WKTReader getWktReader() {
        return new WKTReader();
    }

    /**
     * Area in square metres of a lon/lat geometry, projected flat around its centre.
     */
    public double geometryArea(Geometry geometry) {
        if (geometry.isEmpty()) {
            return 0;
        }
        double metresPerDegree = Math.toRadians(EARTH_RADIUS);
        double xScale = metresPerDegree * Math.cos(Math.toRadians(geometry.getCentroid().getY()));
        Geometry projected = new GeometryTransformer() {
            @Override
            protected CoordinateSequence transformCoordinates(CoordinateSequence coordinates, Geometry parent) {
                CoordinateSequence copy = coordinates.copy();
                for (int i = 0; i < copy.size(); i++) {
                    copy.setOrdinate(i, 0, copy.getX(i) * xScale);
                    copy.setOrdinate(i, 1, copy.getY(i) * metresPerDegree);
                }
                return copy;
            }
        }.transform(geometry);
        return projected.getArea();
    }

    /**
     * The outline of the work points: their convex hull, tightened into a concave hull in up to
     * {@code steps} steps while its area is above {@code maxArea} square metres (no cap when
     * maxArea is not above 0).
     *
     * @return [0] the outline as WKT, [1] its ring as "[[lat,lon],...]"
     */
    public String[] polygonFarm(MultiPoint points, double maxArea, int steps) {
        Geometry outline = points.convexHull();
        for (int i = 1; i <= steps && maxArea > 0 && geometryArea(outline) > maxArea; i++) {
            outline = ConcaveHull.concaveHullByLengthRatio(points, 1.0 - (double) i / steps);
        }
        StringBuilder lk = new StringBuilder("[");
        for (Coordinate coordinate : outline.getCoordinates()) {
            lk.append(lk.length() > 1 ? "," : "").append('[').append(coordinate.y).append(',').append(coordinate.x).append(']');
        }
        return new String[]{outline.toText(), lk.append(']').toString()};
    }
}
