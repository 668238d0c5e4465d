/*
 * Exercises the conversions between WKT, WKB and the stored geometry form against a live database
 * connection opened once before all tests. Helpers turn strings into temporary LOBs and back, so
 * each test can feed text or hex in and compare what comes out. One test covers round trips, one
 * checks exact element triplets and ordinates, one checks both WKB byte orders, one covers the LOB
 * and default-connection overloads and null inputs, and one checks what validation returns for
 * good and bad input.
 */
package oracle.spatial.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HexFormat;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AdaptersTest
{
  /**
   * Shared by every test and helper; the temporary LOBs are created on it.
   */
  static Connection conn;

  @BeforeAll
  static void connect() throws Exception
  {
    conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:test");
  }

  static CLOB clob(String text) throws Exception
  {
    // Session duration keeps the LOB alive across calls inside one test; it is filled through its
    // ASCII stream, so the text must be plain ASCII.
    CLOB clob = CLOB.createTemporary(conn, true, CLOB.DURATION_SESSION);
    OutputStream os = clob.getAsciiOutputStream();
    os.write(text.getBytes());
    os.close();
    return clob;
  }

  static BLOB blob(String hex) throws Exception
  {
    BLOB blob = BLOB.createTemporary(conn, true, BLOB.DURATION_SESSION);
    OutputStream os = blob.getBinaryOutputStream();
    // Spaces are stripped first, so the hex strings below can be grouped by field for reading.
    os.write(HexFormat.of().parseHex(hex.replace(" ", "")));
    os.close();
    return blob;
  }

  static String text(CLOB clob)
  {
    // LOB positions start at 1, so this reads the whole content.
    return clob.getSubString(1, (int) clob.length());
  }

  static String hex(BLOB blob)
  {
    return HexFormat.of().formatHex(blob.getBytes(1, (int) blob.length()));
  }

  /**
   * Compares the three parts of the stored form: gtype, element triplets (start ordinate, etype,
   * interpretation) and flat ordinates.
   */
  static void assertStored(int gtype, int[] elemInfo, double[] ordinates, STRUCT stored) throws Exception
  {
    JGeometry g = JGeometry.load(stored);
    assertEquals(gtype, g.getGType());
    assertArrayEquals(elemInfo, g.getElemInfo());
    assertArrayEquals(ordinates, g.getOrdinatesArray());
  }

  @Test
  void wktRoundTripOfEveryLabel() throws Exception
  {
    // Each string is written exactly as the writer prints it, so a round trip must give back the
    // same text.
    String[] wkts = {
      "POINT (1.0 2.0)",
      "LINESTRING (1.0 2.0, 3.0 4.0)",
      "POLYGON ((0.0 0.0, 10.0 0.0, 10.0 10.0, 0.0 10.0, 0.0 0.0), (2.0 2.0, 4.0 2.0, 4.0 4.0, 2.0 2.0))",
      "MULTIPOINT ((1.0 2.0), (3.0 4.0))",
      "MULTILINESTRING ((0.0 0.0, 1.0 1.0), (2.0 2.0, 3.0 3.0))",
      "MULTIPOLYGON (((0.0 0.0, 1.0 0.0, 0.0 1.0, 0.0 0.0)), ((5.0 5.0, 6.0 5.0, 5.0 6.0, 5.0 5.0)))",
      "GEOMETRYCOLLECTION (POINT (1.0 2.0), LINESTRING (1.0 2.0, 3.0 4.0))",
      "CIRCULARSTRING (0.0 0.0, 1.0 1.0, 2.0 0.0)",
      "COMPOUNDCURVE (CIRCULARSTRING (0.0 0.0, 1.0 1.0, 2.0 0.0), LINESTRING (2.0 0.0, 3.0 0.0))",
      "CURVEPOLYGON (CIRCULARSTRING (0.0 0.0, 2.0 2.0, 4.0 0.0, 2.0 -2.0, 0.0 0.0), LINESTRING (1.0 0.0, 2.0 1.0, 3.0 0.0, 1.0 0.0))",
      "MULTICURVE (LINESTRING (0.0 0.0, 1.0 1.0), (1.0 1.0, 2.0 2.0, 3.0 1.0))",
      "MULTISURFACE ((CIRCULARSTRING (0.0 0.0, 1.0 1.0, 2.0 0.0, 1.0 -1.0, 0.0 0.0)), POLYGON ((5.0 5.0, 6.0 5.0, 5.0 6.0, 5.0 5.0)))" };
    for (String wkt : wkts)
    {
      assertEquals(wkt, text(Adapters.structToWkt(Adapters.wktToSTRUCT(wkt, conn), conn)));
    }
    // numbers as Java writes doubles, whatever their form in the input
    assertEquals("POINT (1.0 -2.5)", text(Adapters.structToWkt(Adapters.wktToSTRUCT("point(1 -2.50)", conn), conn)));
    // and without an exponent, which the reader can't read
    String far = text(Adapters.structToWkt(Adapters.wktToSTRUCT("POINT (12345678 0.0001)", conn), conn));
    assertEquals("POINT (12345678 0.0001)", far);
    assertArrayEquals(new double[] { 12345678, 0.0001 }, JGeometry.load(Adapters.wktToSTRUCT(far, conn)).getPoint());
  }

  @Test
  void storedForms() throws Exception
  {
    JGeometry point = JGeometry.load(Adapters.wktToSTRUCT("POINT (1 2)", conn));
    assertEquals(2001, point.getGType());
    assertArrayEquals(new double[] { 1, 2 }, point.getPoint());
    // The exterior ring's 4 points take ordinates 1 to 8, so the hole's triplet starts at 9.
    assertStored(2003, new int[] { 1, 1003, 1, 9, 2003, 1 }, new double[] { 0, 0, 4, 0, 0, 4, 0, 0, 1, 1, 2, 1, 1, 2, 1, 1 },
      Adapters.wktToSTRUCT("POLYGON ((0 0, 4 0, 0 4, 0 0), (1 1, 2 1, 1 2, 1 1))", conn));
    // A multipoint is one point cluster: etype 1 with interpretation 2, the count of points.
    assertStored(2005, new int[] { 1, 1, 2 }, new double[] { 1, 2, 3, 4 },
      Adapters.wktToSTRUCT("MULTIPOINT ((1 2), (3 4))", conn));
    // the point where two segments join is stored once
    assertStored(2002, new int[] { 1, 4, 2, 1, 2, 2, 5, 2, 1 }, new double[] { 0, 0, 1, 1, 2, 0, 3, 0 },
      Adapters.wktToSTRUCT("COMPOUNDCURVE (CIRCULARSTRING (0 0, 1 1, 2 0), LINESTRING (2 0, 3 0))", conn));
    // The compound exterior ring gets etype 1003+2=1005; its second segment starts at 3, not 5,
    // because it begins on the point (0 0) where the first segment ends.
    assertStored(2003, new int[] { 1, 1005, 2, 1, 2, 1, 3, 2, 2, 9, 2003, 2 },
      new double[] { 0, 0, 2, 0, 1, 1, 0, 0, 5, 5, 6, 6, 7, 5, 6, 4, 5, 5 },
      Adapters.wktToSTRUCT("CURVEPOLYGON (COMPOUNDCURVE (LINESTRING (0 0, 2 0), CIRCULARSTRING (2 0, 1 1, 0 0)), "
        + "CIRCULARSTRING (5 5, 6 6, 7 5, 6 4, 5 5))", conn));
    // A multicurve is gtype 2006; the circular member's triplet starts at 5 with interpretation 2.
    assertStored(2006, new int[] { 1, 2, 1, 5, 2, 2 }, new double[] { 0, 0, 1, 1, 1, 1, 2, 2, 3, 1 },
      Adapters.wktToSTRUCT("MULTICURVE (LINESTRING (0 0, 1 1), (1 1, 2 2, 3 1))", conn));
    // The collection is gtype 2004 and stores its point as etype 1, interpretation 1.
    assertStored(2004, new int[] { 1, 1, 1, 3, 2, 1, 7, 1003, 1 }, new double[] { 1, 2, 1, 2, 3, 4, 0, 0, 1, 0, 0, 1, 0, 0 },
      Adapters.wktToSTRUCT("GEOMETRYCOLLECTION (POINT (1 2), LINESTRING (1 2, 3 4), POLYGON ((0 0, 1 0, 0 1, 0 0)))", conn));

    // a compound curve of three dimensions, written with X and Y alone
    STRUCT stored = JGeometry.store(new JGeometry(3002, 0, null, new int[] { 1, 4, 2, 1, 2, 1, 4, 2, 2 },
      new double[] { 0, 0, 9, 1, 0, 9, 2, 1, 9, 3, 0, 9 }), conn);
    // With 3 ordinates a point, the first segment ends at the start of the next plus 3, so the
    // joining point (1 0) is read into both segments and the Z values are dropped.
    assertEquals("COMPOUNDCURVE (LINESTRING (0.0 0.0, 1.0 0.0), CIRCULARSTRING (1.0 0.0, 2.0 1.0, 3.0 0.0))",
      text(Adapters.structToWkt(stored, conn)));
    // a multipolygon with an arc ring is a multisurface
    stored = JGeometry.store(new JGeometry(2007, 0, null, new int[] { 1, 1003, 1, 9, 1003, 2 },
      new double[] { 0, 0, 1, 0, 0, 1, 0, 0, 5, 5, 6, 6, 7, 5, 6, 4, 5, 5 }), conn);
    // The second ring is circular, so the members are not all plain polygons and the result is
    // labelled a multisurface.
    assertEquals("MULTISURFACE (POLYGON ((0.0 0.0, 1.0 0.0, 0.0 1.0, 0.0 0.0)), "
      + "(CIRCULARSTRING (5.0 5.0, 6.0 6.0, 7.0 5.0, 6.0 4.0, 5.0 5.0)))", text(Adapters.structToWkt(stored, conn)));
  }

  @Test
  void wkbInEitherByteOrder() throws Exception
  {
    // One byte order flag, a four-byte label, then eight-byte doubles, each in that order.
    String pointBig = "00 00000001 3ff0000000000000 4000000000000000";
    String pointLittle = "01 01000000 000000000000f03f 0000000000000040";
    STRUCT point = Adapters.wktToSTRUCT("POINT (1 2)", conn);
    // structToWkb writes big-endian; a little-endian writer must be built directly.
    assertEquals(pointBig.replace(" ", ""), hex(Adapters.structToWkb(point, conn)));
    assertEquals(pointLittle.replace(" ", ""), HexFormat.of().formatHex(new WKB(ByteOrder.LITTLE_ENDIAN).fromSTRUCT(point)));
    assertEquals("POINT (1.0 2.0)", text(Adapters.structToWkt(Adapters.wkbToSTRUCT(blob(pointLittle), conn), conn)));

    String polygonBig = "00 00000003 00000001 00000004 0000000000000000 0000000000000000 3ff0000000000000 0000000000000000"
      + " 0000000000000000 3ff0000000000000 0000000000000000 0000000000000000";
    String polygonLittle = "01 03000000 01000000 04000000 0000000000000000 0000000000000000 000000000000f03f 0000000000000000"
      + " 0000000000000000 000000000000f03f 0000000000000000 0000000000000000";
    // Polygon layout: label 3, one ring, four points.
    STRUCT polygon = Adapters.wkbToSTRUCT(blob(polygonBig), conn);
    assertEquals("POLYGON ((0.0 0.0, 1.0 0.0, 0.0 1.0, 0.0 0.0))", text(Adapters.structToWkt(polygon, conn)));
    assertEquals(polygonLittle.replace(" ", ""), HexFormat.of().formatHex(new WKB(ByteOrder.LITTLE_ENDIAN).fromSTRUCT(polygon)));
    assertEquals(polygonBig.replace(" ", ""), hex(Adapters.structToWkb(Adapters.wkbToSTRUCT(blob(polygonLittle), conn), conn)));

    // members of a multi-geometry each carry their byte order and label
    String multi = "MULTIPOLYGON (((0.0 0.0, 1.0 0.0, 0.0 1.0, 0.0 0.0)), ((5.0 5.0, 6.0 5.0, 5.0 6.0, 5.0 5.0)))";
    // The little-endian bytes are read back through a BLOB to show a reader honours each member's
    // own flag.
    byte[] little = new WKB(ByteOrder.LITTLE_ENDIAN).fromSTRUCT(Adapters.wktToSTRUCT(multi, conn));
    assertEquals(multi, text(Adapters.structToWkt(Adapters.wkbToSTRUCT(blob(HexFormat.of().formatHex(little)), conn), conn)));
  }

  @Test
  void lobAndDefaultConnectionOverloads() throws Exception
  {
    String wkt = "LINESTRING (1.0 2.0, 3.0 4.0)";
    STRUCT fromClob = Adapters.wktToSTRUCT(clob(wkt), conn);
    assertEquals(wkt, text(Adapters.structToWkt(fromClob, conn)));
    // the one-argument overloads run on the server's default connection
    STRUCT stored = Adapters.wktToSTRUCT(clob(wkt));
    assertEquals(wkt, text(Adapters.structToWkt(Adapters.wktToSTRUCT(wkt))));
    assertEquals(wkt, text(Adapters.structToWkt(Adapters.wkbToSTRUCT(Adapters.structToWkb(stored)))));
    assertEquals("TRUE", Adapters.validateWkt(wkt));
    assertEquals("TRUE", Adapters.validateWkt(clob(wkt)));
    assertEquals("TRUE", Adapters.validateWkb(Adapters.structToWkb(stored)));

    // A null geometry gives null even with no connection; a real one without a connection fails.
    assertNull(Adapters.structToWkt(null, null));
    assertNull(Adapters.structToWkb(null, null));
    RuntimeException e = assertThrows(RuntimeException.class, () -> Adapters.structToWkt(stored, null));
    assertEquals("conn is null.", e.getMessage());
  }

  @Test
  void validation() throws Exception
  {
    assertEquals("TRUE", Adapters.validateWkt("POINT (1 2)", conn));
    // Text that fails to parse gives FALSE rather than an exception; an unknown tag, a bad number
    // and a null CLOB do too.
    assertEquals("FALSE", Adapters.validateWkt("POINT (1 2", conn));
    assertEquals("FALSE", Adapters.validateWkt("TRIANGLE ((0 0, 1 0, 0 1, 0 0))", conn));
    assertEquals("FALSE", Adapters.validateWkt(clob("LINESTRING (1 2, x 4)"), conn));
    assertEquals("FALSE", Adapters.validateWkt((CLOB) null, conn));

    assertEquals("TRUE", Adapters.validateWkb(blob("01 01000000 000000000000f03f 0000000000000040"), conn));
    assertEquals("FALSE", Adapters.validateWkb(blob("00 00000001 3ff0000000000000"), conn), "cut short");
    // A bad byte order flag returns the error message itself, not FALSE.
    String flag7 = Adapters.validateWkb(blob("07 00000001 3ff0000000000000 4000000000000000"), conn);
    assertTrue(flag7.startsWith("Byte order can only be either BIG_ENDIAN (encoded as 0) or LITTLE_ENDIAN (encoded as 1). "
      + "Found encoding 7"), flag7);
    // An empty BLOB fails on the first read and reports the I/O error text.
    assertTrue(Adapters.validateWkb(blob(""), conn).startsWith("IOException: java.io.EOFException"));

    RuntimeException e = assertThrows(RuntimeException.class,
      () -> Adapters.wkbToSTRUCT(blob("07 00000001 3ff0000000000000 4000000000000000"), conn));
    assertTrue(e.getMessage().endsWith("Found encoding 7"), e.getMessage());
  }
}
