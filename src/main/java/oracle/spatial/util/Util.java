/*
 * Static helpers that share no state: parsing number lists and splitting strings, turning
 * interleaved x,y ordinates into Java2D shapes and bounding boxes, loading a file into bytes,
 * opening Oracle JDBC connections with fallbacks, reading version strings from connection
 * metadata, and centering an AWT component. connect takes its first URL from getConnStr and
 * isPre9i reads its string through getDBVersion; the other methods stand alone.
 */
package oracle.spatial.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleDriver;
import oracle.jdbc.pool.OracleDataSource;

public class Util {

  /**
   * Reads numbers split by commas, semicolons or whitespace until the first token that is not a
   * number, e.g. "1,2;3 x 4" gives {1.0, 2.0, 3.0}; returns null if none were read or reading
   * failed.
   */
  public static double[] convert(String num) {
    int i;
    // n numbers need at least 2n-1 characters (each number plus a separator between neighbours),
    // so length/2+1 slots always hold every number read.
    double[] nums = new double[num.length()/2+1];
    i = 0;
    StreamTokenizer tokens
      = new StreamTokenizer(new StringReader(num.trim()));
    tokens.whitespaceChars(',', ',');
    tokens.whitespaceChars(';', ';');
    try {
      while(tokens.nextToken() == StreamTokenizer.TT_NUMBER) {
        nums[i++] = tokens.nval;
      }
    } catch (IOException ioex) {
      ioex.printStackTrace();
      return null;
    } finally {
      tokens = null;
    }
    if (i == 0)
      return null;
    double[] res = new double[i];
    for (int k=0; k<i; k++)
      res[k] = nums[k];
    nums = null;
    return res;
  }

  /**
   * Any single character of delim splits the string; adjacent delimiters give no empty entries.
   */
  public static ArrayList splitBy(String str, String delim) {
    StringTokenizer strs = new StringTokenizer(str,delim);
    ArrayList resStrs = new ArrayList();
    while (strs.hasMoreTokens()) {
      resStrs.add(strs.nextToken());
    }
    strs = null;
    return resStrs;
  }

  /**
   * ordinates holds interleaved x,y pairs and needs at least two values; each pair after the first
   * adds a segment, a trailing odd value is ignored, and coordinates are narrowed to float. isPoly
   * closes the path back to the first point.
   */
  public static Shape getShape(double[] ordinates, boolean isPoly) {
    int i;
    GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
    gp.moveTo((float)ordinates[0],(float)ordinates[1]);
    for (i = 1; i<ordinates.length/2; i++) {
      gp.lineTo((float)ordinates[i<<1],(float)ordinates[(i<<1)+1]);
    }
    if (isPoly)
      gp.closePath();
    return gp;
  }

  /**
   * Uses the same x,y layout as getShape; {0,0, 4,1, 2,3} spans x 0..4 and y 0..3, giving a
   * rectangle at (0,0) with width 4 and height 3.
   */
  public static Rectangle2D.Double mbr(double[] ordinates) {
    int i;
    double minX = ordinates[0], maxX = ordinates[0], minY = ordinates[1], maxY = ordinates[1];
    for (i = 1; i<ordinates.length/2; i++) {
       if (minX>ordinates[i << 1]) minX = ordinates[i << 1];
       if (maxX<ordinates[i << 1]) maxX = ordinates[i << 1];
       if (minY>ordinates[(i << 1)+1]) minY = ordinates[(i<<1)+1];
       if (maxY<ordinates[(i << 1)+1]) maxY = ordinates[(i<<1)+1];
    }
    return new Rectangle2D.Double(minX, minY, (maxX-minX), (maxY-minY));
  }

  /**
   * Keeps each full 2048-byte read and stops at the first shorter one, then joins them in order; a
   * 5000-byte file gives two full chunks and a final read of 904, so 4096+904 bytes.
   */
  public static byte[] readFile(String fileName) throws IOException {
    byte[] bytes;
    Vector buf = new Vector(32);
    byte[] b = new byte[2048];
    byte[] buf0;
    int pos = 0, size = 2048, s;
    FileInputStream fis = new FileInputStream(fileName);
    while ((s = fis.read(b)) == 2048) {
      buf.addElement(b);
      b = new byte[2048];
    }
    fis.close();
    // A file whose size is an exact multiple of 2048 ends with a read of -1, so no partial chunk;
    // an empty file returns null.
    if (s<0)
      s = 0;
    if (buf.size() == 0 && s == 0)
      return null;
    bytes = new byte[buf.size()*2048+s];
    for (int i=0; i<buf.size(); i++) {
      buf0 = (byte[])buf.elementAt(i);
      System.arraycopy(buf0, 0, bytes, pos, size);
      pos += size;
    }
    System.arraycopy(b, 0, bytes, pos, s);
    b = null; buf0 = null; buf.clear(); buf = null;
    return bytes;
  }

  /**
   * Tries three ways in turn and returns the first that works, or null when all fail: the URL from
   * getConnStr for jdbcDriver, then an OracleDataSource on a load-balanced thin descriptor that
   * names sid as a service name, then a plain thin host:port:sid URL. A SQLException and an Error
   * from the first attempt lead to the same fallbacks. Auto-commit is turned off before returning,
   * and only the DriverManager paths set the row prefetch. The caller owns the returned
   * connection.
   */
  public static Connection connect(String host, String sid, String port,
      String uName, String userPass, String jdbcDriver, int enginePrefetch) {
 
     Connection c;
     String url = getConnStr(jdbcDriver, host, port, sid);
     String rapidURL = new StringBuffer()
        .append("jdbc:oracle:thin:@(DESCRIPTION=(LOAD_BALANCE=on)(ADDRESS_LIST=(AD")
	.append("DRESS=(PROTOCOL=TCP)(HOST=")
	.append(host)
	.append(") (PORT=")
	.append(port)
	.append(")))(CONNECT_DATA=(SERVICE_NAME=")
	.append(sid)
	.append(")))")
	.toString();
     if (enginePrefetch<=0) enginePrefetch=32;
     try {
	   // The Oracle driver is registered only when DriverManager has no drivers at all, so any
	   // already loaded driver suppresses registration.
	   if (!DriverManager.getDrivers().hasMoreElements())
	       DriverManager.registerDriver(new OracleDriver());
	   c = DriverManager.getConnection(url, uName, userPass);
	   ((OracleConnection)c).setDefaultRowPrefetch(enginePrefetch);
     }
     catch (SQLException ex2) {
	   // Try URL connection if OCI/thin connection fails
	   try {
       	    // Any failure of this data source attempt is swallowed so the plain thin URL is tried
       	    // next.
       	    OracleDataSource ods = new OracleDataSource ();
       	    ods.setDriverType("thin");
            ods.setURL(rapidURL);
            ods.setUser(uName);
            ods.setPassword(userPass);
	    Connection dsConn = ods.getConnection ();
	    dsConn.setAutoCommit(false);
            if (dsConn != null)
		return dsConn;
	   }
	   catch (Exception dsEx) {}
	   // Fall back to a plain thin connection
	   url = getConnStr("thin", host, port, sid);
	   try {
		if (!DriverManager.getDrivers().hasMoreElements())
		    DriverManager.registerDriver(new OracleDriver());
		c = DriverManager.getConnection(url, uName, userPass);
		((OracleConnection)c).setDefaultRowPrefetch(enginePrefetch);
	   }
	   catch (SQLException e) {
		e.printStackTrace();
		return null;
	   }
     }
     catch (java.lang.Error err) {
	   try {
       	    OracleDataSource ods = new OracleDataSource ();
       	    ods.setDriverType("thin");
            ods.setURL(rapidURL);
            ods.setUser(uName);
            ods.setPassword(userPass);
	    Connection dsConn = ods.getConnection ();
	    dsConn.setAutoCommit(false);
            if (dsConn != null)
		return dsConn;
	   }
	   catch (Exception dsEx) {}
	   url = getConnStr("thin", host, port, sid);
	   try {
		if (!DriverManager.getDrivers().hasMoreElements())
		    DriverManager.registerDriver(new OracleDriver());
		c = DriverManager.getConnection(url, uName, userPass);
		((OracleConnection)c).setDefaultRowPrefetch(enginePrefetch);
	   }
	   catch (SQLException e) {
		e.printStackTrace();
		return null;
	   }
     }
     try{
	    c.setAutoCommit(false);
     }
     catch (SQLException se) {}
     return c;
  }

  /**
   * Prints the trace and returns null when metadata cannot be read, as getDBVersion does.
   */
  public static String getJDBCDriverVersion(Connection c) {
    try {
      return c.getMetaData().getDriverVersion();
    } catch (SQLException e) {
      e.printStackTrace(System.err);
      return null;
    }
  }

  public static String getDBVersion(Connection c) {
    try {
      return c.getMetaData().getDatabaseProductVersion();
    } catch (SQLException e) {
      e.printStackTrace(System.err);
      return null;
    }
  }

  /**
   * Oracle8i or Oracle7 in the version string gives true, Oracle9i gives false, and a string
   * matching none of them gives false. Oracle8i is tested first, so a string naming both 8i and 9i
   * counts as pre-9i.
   */
  public static boolean isPre9i(Connection c) {
    String version = getDBVersion(c);
    int i = version.indexOf("Oracle8i");
    if (i >= 0)
      return true;
    else {
      i = version.indexOf("Oracle9i");
      if (i>=0)
	return false;
      i = version.indexOf("Oracle7");
      if (i>=0)
	return true;
      return false;
    }
  }

  public static boolean isGeodetic(int srid) {
        // True only for 1 through 32767.
        return srid>0 && srid<32768;
  }

   static void which(String reg) {
  }

   public static String getConnStr(String jdbcDriver, String host, String port, String sid) {
    if (host == null || host.length() == 0 || port == null || port.length()==0 || sid== null || sid.length()==0 || jdbcDriver==null)
	return "jdbc:oracle:oci8:@";

    String url = null;

     if (jdbcDriver.equalsIgnoreCase("default")) url="jdbc:oracle:oci8:@";
     else if (jdbcDriver.equalsIgnoreCase("thin")) url = "jdbc:oracle:thin:@"+host+":"+port+":"+sid;
     else if (jdbcDriver.equalsIgnoreCase("oci8") || jdbcDriver.equalsIgnoreCase("oci")) url = "jdbc:oracle:oci8:@"
	+ "(DESCRIPTION = (ADDRESS_LIST = (ADDRESS = (PROTOCOL = TCP)(HOST = "
	+ host
	+ ")(PORT = "
	+ port
	+ ")))"
	+ "(CONNECT_DATA = (SID = "
	+ sid
	+ ")))";
     else if (jdbcDriver.equalsIgnoreCase("kprb")) url=null;
     return url;
  }

  /**
   * Centers using the component's current size, so it should be sized first; a component larger
   * than the screen gets a negative origin.
   */
  public static void center(Component c) {
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension c1 = c.getSize();
    c.setLocation((d.width - c1.width)/2,
		  (d.height - c1.height)/2);
  }
}
