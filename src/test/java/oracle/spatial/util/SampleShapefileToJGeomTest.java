/*
 * Runs SampleShapefileToJGeom.main as a command line and captures what it prints. It then reads
 * the loaded tables and their user_sdo_geom_metadata rows back over JDBC to check the geometries,
 * the dimension text and the SRID. Every jdbc:oracle: URL opens the same database through the
 * driver on the class path, so the test's own connection sees what main wrote. Also checks that a
 * wrong argument count prints the usage text.
 */
package oracle.spatial.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

import org.junit.jupiter.api.Test;

class SampleShapefileToJGeomTest
{
  /**
   * main prints to System.out, so the stream is swapped and restored in finally even if main
   * throws.
   */
  static String run(String... args) throws Exception
  {
    PrintStream out = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true));
    try
    {
      SampleShapefileToJGeom.main(args);
    }
    finally
    {
      System.setOut(out);
    }
    return bytes.toString();
  }

  /**
   * Reads rows in gid order and checks that the gids run 1, 2, 3 with no gaps, growing the array
   * by one per row.
   */
  static JGeometry[] rows(Connection conn, String table) throws Exception
  {
    ResultSet rs = conn.createStatement().executeQuery("SELECT gid, geometry FROM " + table + " ORDER BY gid");
    JGeometry[] rows = new JGeometry[0];
    while (rs.next())
    {
      rows = java.util.Arrays.copyOf(rows, rows.length + 1);
      assertEquals(rows.length, rs.getInt(1));
      rows[rows.length - 1] = JGeometry.load((STRUCT) rs.getObject(2));
    }
    return rows;
  }

  static String dimInfo(Connection conn, String table) throws Exception
  {
    // Tables are looked up by upper-case name ("POLYGONS"), although main was given "polygons".
    ResultSet rs = conn.createStatement().executeQuery(
      "SELECT diminfo FROM user_sdo_geom_metadata WHERE table_name = '" + table + "'");
    assertTrue(rs.next());
    String dimInfo = rs.getString(1);
    assertFalse(rs.next(), "one metadata row");
    return dimInfo;
  }

  @Test
  void loadsShapefilesIntoTables() throws Exception
  {
    // main hands on its own connection for the polygons
    ShapefileReaderJGeom.setOracleConnection(null);
    assertTrue(run("src/test/resources/polygon", "polygons").endsWith("Done.\n"));
    // a second load replaces the table and its metadata row
    assertTrue(run("src/test/resources/polygon", "polygons").endsWith("Done.\n"));
    // The third argument, 4326, becomes the SRID of the metadata row.
    assertTrue(run("src/test/resources/pointz", "points_z", "4326").endsWith("Done.\n"));

    Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:test");
    JGeometry[] polygons = rows(conn, "POLYGONS");
    assertEquals(2, polygons.length);
    // Element info comes in triples of start offset, type and interpretation: an exterior at
    // ordinate 1 and a hole at ordinate 11, after the five 2D points of the exterior.
    assertArrayEquals(new int[] { 1, 1003, 1, 11, 2003, 1 }, polygons[0].getElemInfo());
    assertArrayEquals(new double[] { 0, 0, 10, 0, 10, 10, 0, 10, 0, 0, 2, 2, 2, 4, 4, 4, 4, 2, 2, 2 },
      polygons[0].getOrdinatesArray());
    // The second record has two exteriors, so it is loaded as a multipolygon (2007).
    assertEquals(2007, polygons[1].getGType());
    assertArrayEquals(new int[] { 1, 1003, 1, 9, 1003, 1 }, polygons[1].getElemInfo());
    assertArrayEquals(new double[] { 20, 20, 22, 20, 22, 22, 20, 20, 30, 30, 32, 30, 32, 32, 30, 30 },
      polygons[1].getOrdinatesArray());
    // The X bounds are -180 to 180 and the Y bounds -90 to 90, each with tolerance 0.005, stored
    // as text.
    assertEquals("SDO_DIM_ARRAY(SDO_DIM_ELEMENT('X', -180.0, 180.0, 0.005), "
      + "SDO_DIM_ELEMENT('Y', -90.0, 90.0, 0.005))", dimInfo(conn, "POLYGONS"));

    JGeometry[] points = rows(conn, "POINTS_Z");
    assertEquals(2, points.length);
    assertArrayEquals(new double[] { 1, 2, 3 }, points[0].getPoint());
    assertArrayEquals(new double[] { 4, 5, 6 }, points[1].getPoint());
    // the file's Z range; a PointZ file made without measures has a measure range of 0 to 0
    assertEquals("SDO_DIM_ARRAY(SDO_DIM_ELEMENT('X', -180.0, 180.0, 0.005), "
      + "SDO_DIM_ELEMENT('Y', -90.0, 90.0, 0.005), SDO_DIM_ELEMENT('Z', 3.0, 6.0, 0.005), "
      + "SDO_DIM_ELEMENT('M', 0.0, 0.0, 0.005))", dimInfo(conn, "POINTS_Z"));
    ResultSet rs = conn.createStatement().executeQuery(
      "SELECT srid FROM user_sdo_geom_metadata WHERE table_name = 'POINTS_Z'");
    assertTrue(rs.next());
    assertEquals(4326, rs.getInt(1));
    conn.close();
  }

  @Test
  void printsUsageOnWrongArgumentCount() throws Exception
  {
    String usage = run();
    assertTrue(usage.startsWith("Parameters:"));
    assertTrue(usage.contains("<Filename>"));
    // Four arguments print the same usage text as none.
    assertEquals(usage, run("a", "b", "1", "extra"));
  }
}
