/*
 * Stand-in for the database vendor's JDBC driver and its database server, which can't be had
 * here. Every "jdbc:oracle:" URL, and the server-side default URL "jdbc:default:connection:",
 * opens one H2 database named MDSYS in Oracle mode; no host named in a URL is contacted. The
 * database is in memory and shared by all connections of the process, unless the system property
 * stubs.db.dir names a folder that holds it on disk. Each connection makes sure that the database
 * holds, in their plainest working form, the objects that this project's SQL uses: the schema
 * MDSYS with the type SDO_GEOMETRY, the table user_sdo_geom_metadata, the functions
 * MDSYS.SDO_DIM_ELEMENT and MDSYS.SDO_DIM_ARRAY (which give their text), and
 * SDO_MIGRATE.TO_CURRENT, which orients a polygon's rings and makes one with several exteriors a
 * multipolygon.
 */
package oracle.jdbc.driver;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.ShapefileReaderJGeom;
import oracle.sql.STRUCT;

public class OracleDriver implements Driver
{
   public static final String DB_DIR_PROPERTY = "stubs.db.dir";

   protected static final String[] SCHEMA = {
      "CREATE SCHEMA IF NOT EXISTS MDSYS",
      "CREATE DOMAIN IF NOT EXISTS MDSYS.SDO_GEOMETRY AS JAVA_OBJECT",
      "CREATE TABLE IF NOT EXISTS user_sdo_geom_metadata (table_name VARCHAR2(32), "
         + "column_name VARCHAR2(1024), diminfo VARCHAR2(4000), srid NUMBER)",
      "CREATE ALIAS IF NOT EXISTS MDSYS.SDO_DIM_ELEMENT FOR 'oracle.jdbc.driver.OracleDriver.dimElement'",
      "CREATE ALIAS IF NOT EXISTS MDSYS.SDO_DIM_ARRAY FOR 'oracle.jdbc.driver.OracleDriver.dimArray'",
      "CREATE SCHEMA IF NOT EXISTS SDO_MIGRATE",
      "CREATE ALIAS IF NOT EXISTS SDO_MIGRATE.TO_CURRENT FOR 'oracle.jdbc.driver.OracleDriver.toCurrent'" };

   public boolean acceptsURL(String url)
   {
      return url != null && (url.startsWith("jdbc:oracle:") || url.startsWith("jdbc:default:connection"));
   }

   public Connection connect(String url, Properties info) throws SQLException
   {
      if (!acceptsURL(url))
      {
         return null;
      }
      String dir = System.getProperty(DB_DIR_PROPERTY);
      String h2Url = (dir == null) ? "jdbc:h2:mem:MDSYS;DB_CLOSE_DELAY=-1"
         : "jdbc:h2:file:" + new File(dir, "MDSYS").getAbsolutePath();
      // The vendor's driver contacts the host named in the URL; this stub never does, and it
      // ignores the given properties, logging in to the local H2 database as sa.
      Connection h2 = new org.h2.Driver().connect(h2Url + ";MODE=Oracle;USER=sa", new Properties());
      Statement stmt = h2.createStatement();
      for (String sql : SCHEMA)
      {
         stmt.execute(sql);
      }
      stmt.close();
      return (Connection) Proxy.newProxyInstance(OracleConnection.class.getClassLoader(),
         new Class[] { OracleConnection.class }, (proxy, method, args) -> {
            // the embedded database has no network round trips for a prefetch to save
            if (method.getName().equals("setDefaultRowPrefetch"))
            {
               // This stub drops the prefetch setting, unlike the vendor's connection, which
               // applies it to later queries.
               return null;
            }
            try
            {
               return method.invoke(h2, args);
            }
            catch (InvocationTargetException e)
            {
               throw e.getCause();
            }
         });
   }

   /** MDSYS.SDO_DIM_ELEMENT: the text of one dimension's bounds and tolerance. */
   public static String dimElement(String name, double lowerBound, double upperBound, double tolerance)
   {
      return "SDO_DIM_ELEMENT('" + name + "', " + lowerBound + ", " + upperBound + ", " + tolerance + ")";
   }

   /** MDSYS.SDO_DIM_ARRAY: the text of its dimensions. */
   public static String dimArray(String... elements)
   {
      return "SDO_DIM_ARRAY(" + String.join(", ", elements) + ")";
   }

   /**
    * SDO_MIGRATE.TO_CURRENT: a polygon's rings in the current form. A clockwise ring, as a
    * shapefile stores an exterior, starts a polygon; a counter-clockwise ring is a hole of the
    * polygon before it. Each ring is reversed, so that exteriors run counter-clockwise and holes
    * clockwise, and more than one exterior makes a multipolygon. Other geometries pass through.
    */
   public static Object toCurrent(Object geometry, String dimInfo)
   {
      Object[] attributes = ((STRUCT) geometry).getAttributes();
      int gtype = (Integer) attributes[0];
      if (gtype % 10 != 3)
      {
         return geometry;
      }
      int dims = gtype / 1000;
      int[] elemInfo = ((int[]) attributes[3]).clone();
      double[] ordinates = (double[]) attributes[4];
      double[] current = new double[ordinates.length];
      int exteriors = 0;
      for (int i = 0; i < elemInfo.length; i += 3)
      {
         int start = elemInfo[i] - 1;
         int end = (i + 3 < elemInfo.length) ? elemInfo[i + 3] - 1 : ordinates.length;
         double[] ring = Arrays.copyOfRange(ordinates, start, end);
         boolean exterior = ShapefileReaderJGeom.signedArea2(new JGeometry(gtype, 0, null, null, ring)) < 0;
         exteriors += exterior ? 1 : 0;
         elemInfo[i + 1] = exterior ? 1003 : 2003;
         for (int p = 0; p < ring.length; p += dims)
         {
            System.arraycopy(ring, p, current, end - p - dims, dims);
         }
      }
      return new STRUCT("MDSYS.SDO_GEOMETRY", new Object[] { (exteriors > 1) ? gtype + 4 : gtype,
         attributes[1], attributes[2], elemInfo, current });
   }

   public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
   {
      return new DriverPropertyInfo[0];
   }

   public int getMajorVersion()
   {
      // A fixed value, unlike the vendor's driver, which reports its own release.
      return 1;
   }

   public int getMinorVersion()
   {
      return 0;
   }

   public boolean jdbcCompliant()
   {
      return false;
   }

   public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException
   {
      throw new SQLFeatureNotSupportedException();
   }
}
