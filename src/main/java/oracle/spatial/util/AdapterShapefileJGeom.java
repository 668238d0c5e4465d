package oracle.spatial.util;

import oracle.spatial.geometry.JGeometry;

/**
 * AdapterShapefileJGeom is the Oracle Spatial driver for Shapefile to JGeometry
 * geometry conversion.
 * 
 */
public class AdapterShapefileJGeom {

    /**
     * Empty Constructor
     */
    public AdapterShapefileJGeom() {
    }

    /**
     * Convert a shapefile object to a JGeometry object
     * 
     * @param shapefileGeometry
     *          Shapefile object to convert to a JGeometry
     * @param SRID
     *        Assign the returned JGeom a spatial reference ID (srid) value
     * @return JGeom
     */
    public JGeometry importGeometry(Object shapefileGeometry, int SRID) {
        // Parse the geometry input
        if (shapefileGeometry == null)
            return null;
        try {
            // Shapefile Geometry Object
            if (shapefileGeometry instanceof byte[])
                return ShapefileReaderJGeom.getGeometry((byte[]) shapefileGeometry, SRID);
            // Invalid geometry object
            else {
                // This exception is raised inside the try, so the catch below replaces it with
                // "Invalid Geometry". Callers never see the unsupported-type message.
                throw new RuntimeException("Geometry Input Type Not Supported");
            }
        } catch (Exception e) {
            // Every failure, including a RuntimeException from the reader, reaches the caller as
            // the same unchecked "Invalid Geometry" exception. The cause survives only in the
            // printed stack trace.
            e.printStackTrace();
            throw new RuntimeException("Invalid Geometry");
        }
    } 

} // AdapterShapefileJGeom
