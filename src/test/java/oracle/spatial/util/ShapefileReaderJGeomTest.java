/*
 * Checks ShapefileReaderJGeom's header values and raw record bytes, and AdapterShapefileJGeom's
 * conversion of points, multipoints, polylines and polygons, with Z, M or both, into a JGeometry's
 * gtype, element info and ordinates. The helper geometry() opens a file, converts one record and
 * closes it. Polygons pass through the database connection that connect sets once before all
 * tests, where TO_CURRENT orients their rings.
 */
package oracle.spatial.util;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.DriverManager;

import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ShapefileReaderJGeomTest
{
  static final String DIR = "src/test/resources/";

  @BeforeAll
  static void connect() throws Exception
  {
    // polygons are brought to the current format through the database
    ShapefileReaderJGeom.setOracleConnection(
      (OracleConnection) DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:test"));
  }

  static JGeometry geometry(String file, int record) throws Exception
  {
    ShapefileReaderJGeom reader = new ShapefileReaderJGeom(DIR + file);
    try
    {
      return new AdapterShapefileJGeom().importGeometry(reader.getGeometryBytes(record), 0);
    }
    finally
    {
      reader.closeShapefile();
    }
  }

  /**
   * Compares gtype, element info and ordinates; the ordinates must match exactly, with no
   * tolerance.
   */
  static void assertGeometry(int gtype, int[] elemInfo, double[] ordinates, JGeometry g)
  {
    assertEquals(gtype, g.getGType());
    assertArrayEquals(elemInfo, g.getElemInfo());
    assertArrayEquals(ordinates, g.getOrdinatesArray());
  }

  @Test
  void readsHeaderRecordsAndBytes() throws Exception
  {
    ShapefileReaderJGeom reader = new ShapefileReaderJGeom(DIR + "multipointzm.shp");
    assertEquals(ShapefileReaderJGeom.AV_MULTIPOINTZ, reader.getShpFileType());
    assertEquals(1, reader.numRecords());
    // The header keeps the file's Z and measure ranges.
    assertEquals(3.3, reader.getMinZ());
    assertEquals(7.7, reader.getMaxZ());
    assertEquals(4.4, reader.getMinMeasure());
    assertEquals(8.8, reader.getMaxMeasure());
    byte[] record = reader.getGeometryBytes(0);
    // 8-byte header (record number 1, content length in words), then the shape type
    assertEquals(1, ShapefileReaderJGeom.makeIntBigEndian(record, 0));
    // The content length is counted in 16-bit words, so doubling it gives the bytes after the
    // 8-byte header. The first record is numbered 1, not 0.
    assertEquals(record.length - 8, 2 * ShapefileReaderJGeom.makeIntBigEndian(record, 4));
    // The shape type is little-endian, while the record header before it is big-endian, as the
    // shapefile format lays them out.
    assertEquals(ShapefileReaderJGeom.AV_MULTIPOINTZ, ShapefileReaderJGeom.makeIntLittleEndian(record, 8));
    reader.closeShapefile();

    reader = new ShapefileReaderJGeom(DIR + "point");
    assertEquals(3, reader.numRecords());
    assertEquals(ShapefileReaderJGeom.AV_POINT, reader.getShpFileType());
    reader.closeShapefile();
  }

  @Test
  void pointsAndMultiPoints() throws Exception
  {
    assertArrayEquals(new double[] { 1, 2 }, geometry("point", 0).getPoint());
    assertEquals(2001, geometry("point", 2).getGType());
    assertArrayEquals(new double[] { -3.5, 4.75 }, geometry("point", 2).getPoint());
    // A null-shape record converts to a null geometry.
    assertNull(geometry("point", 1), "null shape");
    // A multipoint becomes one element of type 1 with interpretation 2, one point per pair of
    // ordinates.
    assertGeometry(2005, new int[] { 1, 1, 2 }, new double[] { 1, 2, 3, 4 }, geometry("multipoint", 0));

    assertEquals(3001, geometry("pointz", 1).getGType());
    assertArrayEquals(new double[] { 4, 5, 6 }, geometry("pointz", 1).getPoint());
    // With a measure, the point is stored in the ordinates with element info 1,1,1, not as a
    // single point; PointM gives 3301, which puts the measure third.
    assertGeometry(4401, new int[] { 1, 1, 1 }, new double[] { 1, 2, 3, 4 }, geometry("pointzm", 0));
    assertGeometry(3301, new int[] { 1, 1, 1 }, new double[] { 1, 2, 3 }, geometry("pointm", 0));
    // the Z values in their order; a multipoint keeps X, Y and Z
    assertGeometry(3005, new int[] { 1, 1, 2 }, new double[] { 1, 2, 3, 5, 6, 7 }, geometry("multipointz", 0));
    // The measures are dropped, so the gtype is 3005 and not 4405; the Z values 3.3 and 7.7 match
    // the header's Z range.
    assertGeometry(3005, new int[] { 1, 1, 2 }, new double[] { 1.123456789, 2, 3.3, 5, 6, 7.7 }, geometry("multipointzm", 0));
  }

  @Test
  void polylines() throws Exception
  {
    assertGeometry(2002, new int[] { 1, 2, 1 }, new double[] { 1, 2, 3, 4, 5, 6 }, geometry("line", 0));
    // Each part is a line element; the second starts at ordinate 5, after the first part's two 2D
    // points.
    assertGeometry(2006, new int[] { 1, 2, 1, 5, 2, 1 }, new double[] { 0, 0, 1, 1, 2, 2, 3, 3, 4, 2 },
      geometry("line", 1));
    assertGeometry(3002, new int[] { 1, 2, 1 }, new double[] { 1, 2, 3, 4, 5, 6 }, geometry("linez", 0));
    // With three ordinates per point, the second part starts at 7.
    assertGeometry(3006, new int[] { 1, 2, 1, 7, 2, 1 }, new double[] { 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4 },
      geometry("linez", 1));
    assertGeometry(4402, new int[] { 1, 2, 1 }, new double[] { 1, 2, 3, 4, 5, 6, 7, 8 }, geometry("linezm", 0));
    // With four ordinates per point, the second part starts at 9.
    assertGeometry(4406, new int[] { 1, 2, 1, 9, 2, 1 },
      new double[] { 0, 0, 1, 10, 1, 1, 2, 11, 2, 2, 3, 12, 3, 3, 4, 13 }, geometry("linezm", 1));
    // A measure without Z gives 3302, so the measure is the third ordinate.
    assertGeometry(3302, new int[] { 1, 2, 1 }, new double[] { 1, 2, 3, 4, 5, 6 }, geometry("linem", 0));
    assertGeometry(3306, new int[] { 1, 2, 1, 7, 2, 1 }, new double[] { 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4 },
      geometry("linem", 1));
  }

  @Test
  void polygons() throws Exception
  {
    // the database reverses each ring; a second exterior makes a multipolygon
    assertGeometry(2003, new int[] { 1, 1003, 1, 11, 2003, 1 },
      new double[] { 0, 0, 10, 0, 10, 10, 0, 10, 0, 0, 2, 2, 2, 4, 4, 4, 4, 2, 2, 2 }, geometry("polygon", 0));
    assertGeometry(2007, new int[] { 1, 1003, 1, 9, 1003, 1 },
      new double[] { 20, 20, 22, 20, 22, 22, 20, 20, 30, 30, 32, 30, 32, 32, 30, 30 }, geometry("polygon", 1));
    // A single Z ring stays a plain polygon, 3003.
    assertGeometry(3003, new int[] { 1, 1003, 1 },
      new double[] { 0, 0, 1, 10, 0, 4, 10, 10, 3, 0, 10, 2, 0, 0, 1 }, geometry("polygonz", 0));
    assertGeometry(4403, new int[] { 1, 1003, 1 },
      new double[] { 0, 0, 1, 5, 10, 0, 4, 8, 10, 10, 3, 7, 0, 10, 2, 6, 0, 0, 1, 5 }, geometry("polygonzm", 0));
    assertGeometry(3303, new int[] { 1, 1003, 1 },
      new double[] { 0, 0, 1, 10, 0, 4, 10, 10, 3, 0, 10, 2, 0, 0, 1 }, geometry("polygonm", 0));
  }

  @Test
  void unsupportedInputIsInvalidGeometry() throws Exception
  {
    byte[] record = new ShapefileReaderJGeom(DIR + "point").getGeometryBytes(0);
    // Byte 8 is the low byte of the little-endian shape type.
    record[8] = 31; // multipatch
    RuntimeException e = assertThrows(RuntimeException.class,
      () -> new AdapterShapefileJGeom().importGeometry(record, 0));
    assertEquals("Invalid Geometry", e.getMessage());
    // Input that is not shapefile record bytes, such as a String, is also rejected with "Invalid
    // Geometry", while null input gives null.
    e = assertThrows(RuntimeException.class, () -> new AdapterShapefileJGeom().importGeometry("POINT (1 2)", 0));
    assertEquals("Invalid Geometry", e.getMessage());
    assertNull(new AdapterShapefileJGeom().importGeometry(null, 0));
  }

  @Test
  void shpDimsAndSignedArea() throws Exception
  {
    // A null shape has 0 dimensions and a plain polygon 2. Z types get a fourth dimension only for
    // a real measure: NaN, or a value below -10^38, which the shapefile format treats as no data,
    // leaves 3. An M type with a measure has 3. An unknown type number throws.
    assertEquals(0, ShapefileReaderJGeom.getShpDims(ShapefileReaderJGeom.AV_NULL, 0));
    assertEquals(2, ShapefileReaderJGeom.getShpDims(ShapefileReaderJGeom.AV_POLYGON, 0));
    assertEquals(3, ShapefileReaderJGeom.getShpDims(ShapefileReaderJGeom.AV_POINTZ, Double.NaN));
    assertEquals(3, ShapefileReaderJGeom.getShpDims(ShapefileReaderJGeom.AV_POINTZ, -1e40));
    assertEquals(4, ShapefileReaderJGeom.getShpDims(ShapefileReaderJGeom.AV_POLYLINEZ, 5));
    assertEquals(3, ShapefileReaderJGeom.getShpDims(ShapefileReaderJGeom.AV_MULTIPOINTM, 5));
    assertThrows(Exception.class, () -> ShapefileReaderJGeom.getShpDims(31, 0));

    double[] counterClockwise = { 0, 0, 4, 0, 4, 2, 0, 2, 0, 0 };
    // signedArea2 gives twice the signed area: the 4x2 rectangle has area 8, so it gives 16,
    // positive for a counter-clockwise ring.
    assertEquals(16, ShapefileReaderJGeom.signedArea2(JGeometry.createLinearLineString(counterClockwise, 2, 0)));
    // the same ring clockwise, with a measure that the area leaves out
    double[] clockwise = { 0, 0, 9, 0, 2, 9, 4, 2, 9, 4, 0, 9, 0, 0, 9 };
    // Only X and Y enter the area, so the LRS line with measure 9 gives -16 for the reversed ring.
    assertEquals(-16, ShapefileReaderJGeom.signedArea2(JGeometry.createLRSLinearLineString(clockwise, 2, 0)));
  }
}
