/*
 * Stand-in for the database vendor's BLOB class, which can't be had here: an in-memory binary LOB
 * with the members that Adapters calls. What is written to its output stream becomes its content
 * when the stream is flushed or closed.
 */
package oracle.sql;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.Arrays;

public class BLOB
{
   public static final int MODE_READONLY = 0;

   public static final int MODE_READWRITE = 1;

   public static final int DURATION_SESSION = 10;

   protected byte[] m_bytes = new byte[0];

   public static BLOB createTemporary(Connection conn, boolean cache, int duration)
   {
      // Arguments are ignored; the vendor class creates the LOB through the connection.
      return new BLOB();
   }

   public void open(int mode)
   {
   }

   public void close()
   {
   }

   public long length()
   {
      return m_bytes.length;
   }

   /**
    * Positions start at 1.
    */
   public byte[] getBytes(long pos, int length)
   {
      return Arrays.copyOfRange(m_bytes, (int) pos - 1, (int) pos - 1 + length);
   }

   public OutputStream getBinaryOutputStream()
   {
      return new ByteArrayOutputStream()
      {
         public void flush()
         {
            m_bytes = toByteArray();
         }

         public void close()
         {
            m_bytes = toByteArray();
         }
      };
   }
}
