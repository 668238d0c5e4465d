package oracle.spatial.util;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;

/**
 * Provides methods for converting STRUCT to and from other inexact geometry formats (i.e. WKB,
 * WKT).
 */

public class Adapters
{
   protected static final WKB m_wkbAdapter; //The WKB adapter

   protected static final WKT m_wktAdapter; //The WKT adapter

   protected static final Connection m_conn;

   /**
    * Looks up the server-side default connection. Where that lookup fails for any reason, m_conn
    * stays null and every one-argument overload passes the null on. structToWkb and structToWkt
    * then throw "conn is null." for any non-null geometry.
    */
   static
   {
      Connection conn = null;

      try
      {
         conn = DriverManager.getConnection("jdbc:default:connection:");
      }
      catch (Exception e)
      {
         conn = null;
      }

      m_conn = conn;
      m_wkbAdapter = new WKB();
      m_wktAdapter = new WKT();
   }

   /**
    * Convert geometry in WKB format to a STRUCT object.
    * 
    * @param blob
    *           The BLOB which stores geometry in WKB format.
    * 
    * @return The STRUCT object that represents the WKB geometry.
    * 
    * @throws java.sql.SQLException
    *            If the data is not a WKB geometry.
    */
   public static STRUCT wkbToSTRUCT(BLOB blob) throws SQLException
   {
	   return (wkbToSTRUCT(blob, m_conn));
   }

   /**
    * Convert geometry in WKB format to STRUCT object.
    * 
    * @param blob
    *           The BLOB object which stores geometry in WKB format.
    * @param conn
    *           The database connection to use for this connection.
    * 
    * @throws java.sql.SQLException
    *            If the data is not a WKB geometry.
    */
   public static STRUCT wkbToSTRUCT(BLOB blob, Connection conn) throws SQLException
   {
      try
      {
         return (wkbToSTRUCT2(blob, conn));
      }
      catch (GeometryExceptionWithContext e)
      {
         // Only GeometryExceptionWithContext is turned into an unchecked exception, with its
         // specifics appended. SQLException still reaches the caller as declared.
         throw new RuntimeException(e.toString() + ": " + e.getSpecifics());
      }
   }

   static protected STRUCT wkbToSTRUCT2(BLOB blob, Connection conn) 
       throws SQLException,
              GeometryExceptionWithContext
   {
      // The LOB is opened read-only and read whole into one array, so its length must fit in an
      // int. JDBC LOB positions start at 1, so getBytes(1, len) takes everything.
      blob.open(BLOB.MODE_READONLY);

      int blobLen = (int) blob.length();
      byte[] bytes = blob.getBytes(1, blobLen);

      blob.close();

      return (m_wkbAdapter.toSTRUCT(bytes, conn));
   }

   /**
    * Convert geometry in WKT format to STRUCT object.
    *
    * @param clob
    *           The CLOB object that stores geometry in WKT format.
    * 
    * @throws java.sql.SQLException
    *            If the data is not WKT geometry.
    */
   public static STRUCT wktToSTRUCT(CLOB clob) throws SQLException
   {
	   return (wktToSTRUCT(clob, m_conn));
   }

   /**
    * Convert geometry in WKT format to STRUCT object.
    *
    * @param clob
    *           The CLOB object that stores geometry in WKT format.
    * @param conn
    *           The database connection to use for this connection.
    * 
    * @return The STRUCT object
    * 
    * @throws java.sql.SQLException
    *            If the data is not WKT geometry.
    */
   public static STRUCT wktToSTRUCT(CLOB clob, Connection conn) throws SQLException
   {
      try
      {
         return (wktToSTRUCT2(clob, conn));
      }
      catch (GeometryExceptionWithContext e)
      {
         throw new RuntimeException(e.toString() + ": " + e.getSpecifics());
      }
   }

   static protected STRUCT wktToSTRUCT2(CLOB clob, Connection conn)
       throws SQLException,
              GeometryExceptionWithContext
   {
      clob.open(CLOB.MODE_READONLY);

      int clobLen = (int) clob.length();
      // The text is turned into bytes with the platform default charset before parsing.
      // getSubString is 1-based like getBytes above.
      byte[] bytes = clob.getSubString(1, clobLen).getBytes();

      clob.close();

      return (m_wktAdapter.toSTRUCT(bytes, conn));
   }

   /**
    * Convert geometry in WKT format (Oracle's VARCHAR2 data type) to STRUCT
    * object.
    * Oracle's VARCHAR2 datatype cannot be longer than 4000 bytes.
    * 
    * @param wkt
    *           The string that stores geometry in WKT format.
    * 
    * @return The STRUCT object that represents the WKT geometry.
    * 
    * @throws java.sql.SQLException
    *            If the data is not a WKT geometry.
    */
   public static STRUCT wktToSTRUCT(String wkt) throws SQLException
   {
	   return (wktToSTRUCT(wkt, m_conn));
   }

   /**
    * Convert geometry in WKT format (Oracle's VARCHAR2 data type) to STRUCT
    * object.
    * Oracle's VARCHAR2 datatype cannot be longer than 4000 bytes.
    * 
    * @param wkt
    *           The string that stores geometry in WKT format.
    * @param conn
    *           The database connection to use for this connection.
    * 
    * @return The STRUCT object that represents the WKT geometry.
    * 
    * @throws java.sql.SQLException
    *            If the data is not a WKT geometry.
    */
   public static STRUCT wktToSTRUCT(String wkt, Connection conn) throws SQLException
   {
      try
      {
         return (wktToSTRUCT2(wkt, conn));
      }
      catch (GeometryExceptionWithContext e)
      {
         throw new RuntimeException(e.toString() + ": " + e.getSpecifics());
      }
   }

   static protected STRUCT wktToSTRUCT2(String wkt, Connection conn)
       throws SQLException,
              GeometryExceptionWithContext
   {
      // Uses the platform default charset, the same conversion as the CLOB path.
      byte[] bytes = wkt.getBytes();

      return (m_wktAdapter.toSTRUCT(bytes, conn));
   }

   /**
    * Convert geometry in STRUCT to WKB format.
    * 
    * @param stru
    *           The STRUCT object to convert.
    * 
    * @return The BLOB object representing STRUCT's geometry.
    * 
    * @throws java.sql.SQLException
    *            If the data cannot be converted to WKB format.
    */
   public static BLOB structToWkb(STRUCT stru) throws SQLException
   {
	   return (structToWkb(stru, m_conn));
   }

   /**
    * Convert geometry in STRUCT to WKB format.
    * 
    * @param stru
    *           The STRUCT geometry to convert.
    * @param conn
    *           The database connection to use for this connection.
    * 
    * @return The BLOB representing STRUCT's geometry.
    * 
    * @throws java.sql.SQLException
    *            If the data can not be converted.
    */
   public static BLOB structToWkb(STRUCT stru, Connection conn) throws SQLException
   {
      try
      {
         return (structToWkb2(stru, conn));
      }
      catch (GeometryExceptionWithContext e)
      {
         throw new RuntimeException(e.toString() + ": " + e.getSpecifics());
      }
   }

   static protected BLOB structToWkb2(STRUCT stru, Connection conn)
       throws SQLException,
              GeometryExceptionWithContext
   {
      // A null geometry maps to a null BLOB, and this is checked before conn. So null input works
      // even with no connection.
      if (stru == null)
      {
         return (null);
      }
      if (conn == null)
      {
         throw new RuntimeException("conn is null.");
      }
      try
      {
         byte[] wkb = m_wkbAdapter.fromSTRUCT(stru);
         // Creates a cached temporary BLOB that lives until the session ends unless the caller
         // frees it. The caller owns the returned LOB.
         BLOB blob = BLOB.createTemporary(conn, true, BLOB.DURATION_SESSION);

         // The LOB must be open read-write before writing. The stream is closed before the LOB so
         // the written bytes are in place when it is returned.
         blob.open(BLOB.MODE_READWRITE);

         OutputStream bos = blob.getBinaryOutputStream();

         bos.write(wkb);
         bos.flush();
         bos.close();
         blob.close();
         return (blob);
      }
      catch (IOException e)
      {
         throw new RuntimeException(e.toString());
      }
   }

   /**
    * Convert geometry in STRUCT to WKT format.
    * 
    * @param stru
    *           The STRUCT object to convert.
    * 
    * @return The CLOB object representing STRUCT's geometry.
    * 
    * @throws java.sql.SQLException
    *            If the data cannot be converted.
    */
   public static CLOB structToWkt(STRUCT stru) throws SQLException
   {
	   return (structToWkt(stru, m_conn));
   }

   /**
    * Convert geometry in STRUCT to WKT format.
    * 
    * @param stru
    *           The STRUCT geometry to convert.
    * @param conn
    *           The database connection to use for this connection.
    * 
    * @return The CLOB representing STRUCT's geometry.
    * 
    * @throws java.sql.SQLException
    *            If the data cannot be converted.
    */
   public static CLOB structToWkt(STRUCT stru, Connection conn) throws SQLException
   {
      try
      {
         return (structToWkt2(stru, conn));
      }
      catch (GeometryExceptionWithContext e)
      {
         throw new RuntimeException(e.toString() + ": " + e.getSpecifics());
      }
   }

   static protected CLOB structToWkt2(STRUCT stru, Connection conn)
       throws SQLException,
              GeometryExceptionWithContext
   {
      if (stru == null)
      {
         return (null);
      }
      if (conn == null)
      {
         throw new RuntimeException("conn is null.");
      }
      try
      {
         byte[] wkt = m_wktAdapter.fromSTRUCT(stru);
         CLOB clob = CLOB.createTemporary(conn, true, CLOB.DURATION_SESSION);

         clob.open(CLOB.MODE_READWRITE);

         // An ASCII stream stores each byte as one character, so the WKT bytes are expected to be
         // ASCII.
         OutputStream bos = clob.getAsciiOutputStream();

         bos.write(wkt);
         bos.flush();
         bos.close();
         clob.close();
         return (clob);
      }
      catch (IOException e)
      {
         throw new RuntimeException(e.toString());
      }
   }


   /**
    * Test to see if the input is valid, inexact geometry (i.e. WKT).
    * 
    * @param clob
    *           The CLOB which stores geometry to test.
    * 
    * @return If valid, return TRUE.  Otherwise, return FALSE or error.
    * 
    */
   public static String validateWkt(CLOB clob) {
	   return (validateWkt(clob, m_conn));
   }
   
   /**
    * Test to see if the input is valid, inexact geometry (i.e. WKT).
    * 
    * @param clob
    *           The CLOB which stores geometry to test.
    * @param conn
    *           The database connection to use for this connection.
    * 
    * @return If valid, return TRUE.  Otherwise, return FALSE or error.
    * 
    */
   public static String validateWkt(CLOB clob, Connection conn) {
		// Returns "TRUE", "FALSE", or the Oracle error message and context joined by a space. Any
		// other Exception, such as a SQLException or a null CLOB, is swallowed and leaves "FALSE",
		// so this method never throws an Exception.
		String status = "FALSE";
	   try {
		   wktToSTRUCT2(clob, conn);
		   status = "TRUE";

	   } catch (GeometryExceptionWithContext e) {
		   status = e.getOracleErrorMessage() + " " + e.getContext();
	   } catch (Exception e) {}

	   return status;
   }

   /**
    * Test to see if the input is valid, inexact geometry (i.e. WKT).
    * 
    * @param wkt
    *           The String which stores geometry to test.
    * 
    * @return If valid, return TRUE.  Otherwise, return FALSE or error.
    * 
    */
   public static String validateWkt(String wkt) {
	   return (validateWkt(wkt, m_conn));
   }

   /**
    * Test to see if the input is valid, inexact geometry (i.e. WKT).
    * 
    * @param wkt
    *           The String which stores geometry to test.
    * @param conn
    *           The database connection to use for this connection.
    * 
    * @return If valid, return TRUE.  Otherwise, return FALSE or error.
    * 
    */
   public static String validateWkt(String wkt, Connection conn){
		// Same contract as the CLOB variant: "TRUE", "FALSE", or the error message plus context.
		// No Exception escapes.
		String status = "FALSE";
	   try {
		   wktToSTRUCT2(wkt, conn);
		   status = "TRUE";

	   } catch (GeometryExceptionWithContext e) {
		   status = e.getOracleErrorMessage() + " " + e.getContext();
	   } catch (Exception e) {}

	   return status;
   }

   /**
    * Test to see if the input is valid, inexact geometry (i.e. WKB).
    * 
    * @param blob
    *           The BLOB which stores geometry to test.
    * 
    * @return If valid, return TRUE.  Otherwise, return FALSE or error.
    * 
    */
   public static String validateWkb(BLOB blob) {
	   return (validateWkb(blob, m_conn));
   }

   /**
    * Test to see if the input is valid, inexact geometry (i.e. WKB).
    * 
    * @param blob
    *           The BLOB which stores geometry to test.
    * @param conn
    *           The database connection to use for this connection.
    * 
    * @return If valid, return TRUE.  Otherwise, return FALSE or error.
    * 
    */
   public static String validateWkb(BLOB blob, Connection conn){
		// Same contract as validateWkt. A read failure or null BLOB yields "FALSE" rather than an
		// exception.
		String status = "FALSE";
	   try {
		   wkbToSTRUCT2(blob, conn);
		   status = "TRUE";

	   } catch (GeometryExceptionWithContext e) {
		   status = e.getOracleErrorMessage() + " " + e.getContext();
	   } catch (Exception e) {}

	   return status;
   }

}
