/*
 * Stand-in for the database vendor's JDBC driver and its database server, which can't be had
 * here. Every "jdbc:oracle:" URL, and the server-side default URL "jdbc:default:connection:",
 * opens one H2 database named MDSYS in Oracle mode; no host named in a URL is contacted. The
 * database is in memory and shared by all connections of the process, unless the system property
 * stubs.db.dir names a folder that holds it on disk. Each connection makes sure that the database
 * holds, in their plainest working form, the objects that this project's SQL uses: the schema
 * MDSYS with the type SDO_GEOMETRY, the table user_sdo_geom_metadata, the functions
 * MDSYS.SDO_DIM_ELEMENT and MDSYS.SDO_DIM_ARRAY (which give their text), and
 * SDO_MIGRATE.TO_CURRENT, which returns the geometry it is given.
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
import java.util.Properties;

import oracle.jdbc.OracleConnection;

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

   /** SDO_MIGRATE.TO_CURRENT: the geometry is already in the current form. */
   public static Object toCurrent(Object geometry, String dimInfo)
   {
      return geometry;
   }

   public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
   {
      return new DriverPropertyInfo[0];
   }

   public int getMajorVersion()
   {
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
