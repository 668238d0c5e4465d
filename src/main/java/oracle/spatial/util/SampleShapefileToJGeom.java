/*
 * Loads a shapefile into a database table and sets up the table's spatial metadata. main parses
 * its arguments into static fields, connects over JDBC, and then calls prepareTableForData to drop
 * and recreate the table and its metadata row. prepareTableForData reads the static table name and
 * SRID, so main must set them first. Each record is read by index through ShapefileReaderJGeom,
 * turned into a JGeometry by AdapterShapefileJGeom, stored as a STRUCT through the same
 * connection, and inserted with a sequence number.
 */
package oracle.spatial.util;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.driver.OracleDriver;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

/** This class reads a shapefile and provides a set of sample code for
  * accessing the information in the shapefile.
  */

public class SampleShapefileToJGeom {

  /**
   * Connection settings combined into the thin JDBC URL in main.
   */
  private static String m_host = "dbhost.example";
  private static String m_port = "1521";
  private static String m_sid = "shape";
  private static String m_user = "scott";
  private static String m_password = "PASSWORD";
  /**
   * Set by main from the arguments and read by prepareTableForData and the INSERT statement.
   */
  private static String m_tableName;
  private static String m_shapefileName;
  /**
   * Stays 0 unless a third argument is given; written into the metadata row and passed to
   * importGeometry for every record.
   */
  private static int m_srid = 0;  // dummy
  private static String geomMetaDataTable = "user_sdo_geom_metadata";

  public static void main(String[] args) throws Exception
  {
    // With one argument the file name, uppercased, is also the table name, e.g. "roads" loads into
    // ROADS; a non-numeric third argument makes parseInt throw NumberFormatException.
    if (args.length == 2)
    {
      m_shapefileName = args[0];
      m_tableName = args[1].toUpperCase();
    }
    else if (args.length == 1)
    {
      m_shapefileName = args[0];
      m_tableName = args[0].toUpperCase();
    }
    else if(args.length == 3)
    {
      m_shapefileName = args[0];
      m_tableName = args[1].toUpperCase();
      m_srid = Integer.parseInt(args[2]);
    }
    else
    {
      System.out.println("Parameters:");
      System.out.println("<Filename>: File name of an input Shapefile (without extension)");
      System.out.println("<Table name>: Table name for the result");
      System.out.println("[SRID]: Valid Oracle SRID for coordinate system");

      return;
    }

    System.out.println("Connecting to DB...");

    // Thin-driver URL in host:port:SID form.
    String dbms_url =
      "jdbc" + ":" + "oracle" + ":" + "thin" + ":" + "@" + m_host + ":" + m_port + ":" + m_sid;

    Connection conn = null;
    try
    {
      Driver d = new OracleDriver();
      DriverManager.registerDriver(d);
      // A failed connection ends the load with its error.
      conn = DriverManager.getConnection(dbms_url, m_user, m_password);
    } catch (Exception e) {
      // Wraps the cause so the caller sees which URL failed.
      throw new SQLException("Cannot connect to " + dbms_url, e);
    }

    ShapefileReaderJGeom shapefile = new ShapefileReaderJGeom(m_shapefileName);

    // Shapefiles that contain no measure data have no max measure,
    // so it is treated as NaN.
    shapefile.getMinMeasure();
    double maxMeasure = shapefile.getMaxMeasure();
    // A NaN measure makes prepareTableForData give a 3-dimension file a Z element instead of M.
    if (maxMeasure <= -1E39)
    {
      maxMeasure = Double.NaN;
    }

    // Must run before the inserts: it drops and recreates the table, so any earlier rows are lost.
    prepareTableForData(
        conn,
        ShapefileReaderJGeom.getShpDims(shapefile.getShpFileType(), maxMeasure),
        maxMeasure,
        shapefile);

    // polygons are brought to the current format by the database, through this connection
    ShapefileReaderJGeom.setOracleConnection((OracleConnection) conn);

    // The two placeholders match the two columns that prepareTableForData creates, gid and
    // geometry.
    PreparedStatement ps = conn.prepareStatement(
      "INSERT INTO " + m_tableName + " VALUES(?, ?)");

    // Records are 0-based here but gid is 1-based, e.g. record index 0 is stored with gid 1.
    for (int i = 0; i < shapefile.numRecords(); i++)
    {
      System.out.println("Converting geometry #" + (i + 1));
      byte[] oraGeometryBytes = shapefile.getGeometryBytes(i);
      STRUCT oraStruct = JGeometry.store(
        new AdapterShapefileJGeom().importGeometry(oraGeometryBytes, m_srid), conn);

      // Insert into DB
      ps.setInt(1, (i + 1));
      ps.setObject(2, oraStruct);
      ps.executeUpdate();
    }

    shapefile.closeShapefile();

    ps.close();
    conn.close();

    System.out.println("Done.");
  }

  /**
   * Each step catches and prints its own SQLException, so a DROP that fails because the table does
   * not exist still lets CREATE run. X is declared from -180 to 180 and Y from -90 to 90, each
   * with tolerance 0.005; Z bounds come from the file's Z range and M bounds run from the minimum
   * measure to mM.
   */
  protected static void prepareTableForData(Connection conn, int dims, double mM, ShapefileReaderJGeom sf)
  {
    System.out.println("Dropping old table...");
    try {
      Statement stmt = conn.createStatement();
      stmt.executeUpdate("DROP TABLE " + m_tableName);
      stmt.close();
    }
    catch (SQLException e) {
      System.out.println(e);
    }
    try {
      Statement stmt = conn.createStatement();
      // Clears this table's previous metadata row before a new one is inserted below.
      stmt.executeUpdate("DELETE FROM " + geomMetaDataTable + " WHERE table_name = '" + m_tableName + "'");
      stmt.close();
    }
    catch (SQLException e) {
      System.out.println(e);
    }

    try {
      System.out.println("Creating new table...");
      Statement stmt = conn.createStatement();
      stmt.executeUpdate("CREATE TABLE " + m_tableName + " (gid NUMBER(38), geometry MDSYS.SDO_GEOMETRY)");
      stmt.close();
    }
    catch (SQLException e) {
      System.out.println(e);
    }
    try {
      // dims 2 or 0 give X and Y only; dims 3 with a NaN measure add Z, dims 3 otherwise add M,
      // and dims 4 add both Z and M; any other value inserts no metadata row.
      if (dims == 2 || dims == 0)
      {
          Statement stmt = conn.createStatement();
          stmt.executeUpdate(
          "INSERT INTO " + geomMetaDataTable + " VALUES (" + "'" + m_tableName + "', 'GEOMETRY', " +
          "MDSYS.SDO_DIM_ARRAY(" +
          "MDSYS.SDO_DIM_ELEMENT('X', -180, 180, 0.005), " +
          "MDSYS.SDO_DIM_ELEMENT('Y', -90, 90, 0.005)), " +
          m_srid +
          ")");
          stmt.close();
      }
      else if (dims == 3 && Double.isNaN(mM))
      {
          Statement stmt = conn.createStatement();
          stmt.executeUpdate(
          "INSERT INTO " + geomMetaDataTable + " VALUES (" + "'" + m_tableName + "', 'GEOMETRY', " +
          "MDSYS.SDO_DIM_ARRAY(" +
          "MDSYS.SDO_DIM_ELEMENT('X', -180, 180, 0.005), " +
          "MDSYS.SDO_DIM_ELEMENT('Y', -90, 90, 0.005), " +
          "MDSYS.SDO_DIM_ELEMENT('Z', " + sf.getMinZ() + ", " + sf.getMaxZ() + ", 0.005)), " +
          m_srid +
          ")");
          stmt.close();
      }
      else if (dims == 3)
      {
          Statement stmt = conn.createStatement();
          stmt.executeUpdate(
          "INSERT INTO " + geomMetaDataTable + " VALUES (" + "'" + m_tableName + "', 'GEOMETRY', " +
          "MDSYS.SDO_DIM_ARRAY(" +
          "MDSYS.SDO_DIM_ELEMENT('X', -180, 180, 0.005), " +
          "MDSYS.SDO_DIM_ELEMENT('Y', -90, 90, 0.005), " +
          "MDSYS.SDO_DIM_ELEMENT('M', " + sf.getMinMeasure() + ", " + mM + ", 0.005)), " +
          m_srid +
          ")");
          stmt.close();
      }
      else if (dims == 4)
      {
          Statement stmt = conn.createStatement();
          stmt.executeUpdate(
          "INSERT INTO " + geomMetaDataTable + " VALUES (" + "'" + m_tableName + "', 'GEOMETRY', " +
          "MDSYS.SDO_DIM_ARRAY(" +
          "MDSYS.SDO_DIM_ELEMENT('X', -180, 180, 0.005), " +
          "MDSYS.SDO_DIM_ELEMENT('Y', -90, 90, 0.005), " +
          "MDSYS.SDO_DIM_ELEMENT('Z', " + sf.getMinZ() + ", " + sf.getMaxZ() + ", 0.005), " +
          "MDSYS.SDO_DIM_ELEMENT('M', " + sf.getMinMeasure() + ", " + mM + ", 0.005)), " +
          m_srid +
          ")");
          stmt.close();
      }
    }
    catch (SQLException e) {
      System.out.println(e);
    }
  }
}
