/*
 * Checks Util's static helpers: parsing lists of numbers and splitting text, building AWT shapes
 * and bounding rectangles, reading whole files, building JDBC URLs from driver type, host, port
 * and SID, telling geodetic SRIDs, connecting, and centring a window on the screen.
 */
package oracle.spatial.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest
{
  @Test
  void parsesAndSplits()
  {
    // Commas, semicolons and spaces all separate numbers, and surrounding spaces are ignored.
    assertArrayEquals(new double[] { 1, 2.5, -3, 4 }, Util.convert(" 1,2.5;-3 4 "));
    // Parsing stops at the first token that is not a number and keeps the numbers before it; if
    // the first token fails, or the input is empty, the result is null.
    assertArrayEquals(new double[] { 1, 2 }, Util.convert("1,2,x,3"));
    assertNull(Util.convert("x 1"));
    assertNull(Util.convert(""));
    // Empty tokens between adjacent delimiters are dropped.
    assertEquals(Arrays.asList("a", "b", "c"), Util.splitBy("a,,b;c", ",;"));
  }

  @Test
  void shapesAndBoundingBoxes()
  {
    double[] triangle = { 0, 0, 4, 0, 4, 3 };
    Shape closed = Util.getShape(triangle, true);
    // The closed triangle (0,0), (4,0), (4,3) contains (3,1). Its hypotenuse is y = 0.75x, so
    // (1,2), lying above it at x = 1, is outside.
    assertTrue(closed.contains(3, 1));
    assertFalse(closed.contains(1, 2));
    assertEquals(new Rectangle2D.Double(0, 0, 4, 3), closed.getBounds2D());
    // x runs from -1 to 4 and y from 2 to 3, so the rectangle starts at (-1, 2) and is 5 wide and
    // 1 high; a single point gives zero width and height.
    assertEquals(new Rectangle2D.Double(-1, 2, 5, 1), Util.mbr(new double[] { 4, 2, -1, 3, 0, 2.5 }));
    assertEquals(new Rectangle2D.Double(1, 2, 0, 0), Util.mbr(new double[] { 1, 2 }));
  }

  @Test
  void readsFiles(@TempDir Path dir) throws Exception
  {
    // Three whole 2048-byte chunks plus 100 more make the last read a partial one.
    byte[] bytes = new byte[3 * 2048 + 100];
    new Random(1).nextBytes(bytes);
    Path file = dir.resolve("data");
    Files.write(file, bytes);
    assertArrayEquals(bytes, Util.readFile(file.toString()));
    // a file of whole 2048-byte chunks ends with a read of -1
    Files.write(file, Arrays.copyOf(bytes, 2048));
    assertArrayEquals(Arrays.copyOf(bytes, 2048), Util.readFile(file.toString()));
    Files.write(file, new byte[0]);
    // An empty file gives null, not an empty array.
    assertNull(Util.readFile(file.toString()));
  }

  @Test
  void connectionStringsAndSrids()
  {
    // A thin URL needs both host and port. "OCI", in any case, gives a full connect descriptor. An
    // unknown type, an empty port or a null host falls back to "jdbc:oracle:oci8:@", while kprb
    // gives null.
    assertEquals("jdbc:oracle:thin:@db:1521:orcl", Util.getConnStr("thin", "db", "1521", "orcl"));
    assertEquals("jdbc:oracle:oci8:@(DESCRIPTION = (ADDRESS_LIST = (ADDRESS = (PROTOCOL = TCP)(HOST = db)(PORT = 1521)))"
      + "(CONNECT_DATA = (SID = orcl)))", Util.getConnStr("OCI", "db", "1521", "orcl"));
    assertEquals("jdbc:oracle:oci8:@", Util.getConnStr("default", "db", "1521", "orcl"));
    assertEquals("jdbc:oracle:oci8:@", Util.getConnStr("thin", "db", "", "orcl"));
    assertEquals("jdbc:oracle:oci8:@", Util.getConnStr("thin", null, "1521", "orcl"));
    assertNull(Util.getConnStr("kprb", "db", "1521", "orcl"));

    // 0 and 32768 are not geodetic, while 8307 and 32767 are.
    assertFalse(Util.isGeodetic(0));
    assertTrue(Util.isGeodetic(8307));
    assertTrue(Util.isGeodetic(32767));
    assertFalse(Util.isGeodetic(32768));
  }

  @Test
  void connectsThroughTheDriver() throws Exception
  {
    Connection c = Util.connect("localhost", "test", "1521", "scott", "pw", "thin", 0);
    // connect turns auto-commit off.
    assertFalse(c.getAutoCommit());
    assertNotNull(Util.getJDBCDriverVersion(c));
    // getDBVersion returns the database product version from the connection's metadata.
    assertEquals(c.getMetaData().getDatabaseProductVersion(), Util.getDBVersion(c));
    assertFalse(Util.isPre9i(c));
    c.close();
    // with no URL for the driver type, the load-balanced data source is tried next
    c = Util.connect("localhost", "test", "1521", "scott", "pw", "kprb", 10);
    assertFalse(c.getAutoCommit());
    c.close();
  }

  @Test
  void centersWindows()
  {
    Frame frame = new Frame();
    frame.setSize(200, 100);
    // center puts the frame at half the spare screen space; on a 1920x1080 screen a 200x100 frame
    // lands at (860, 490).
    Util.center(frame);
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    assertEquals((screen.width - 200) / 2, frame.getX());
    assertEquals((screen.height - 100) / 2, frame.getY());
    frame.dispose();
  }
}
