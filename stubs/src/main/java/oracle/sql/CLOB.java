/*
 * Stand-in for the database vendor's CLOB class, which can't be had here: an in-memory character
 * LOB with the members that Adapters calls. Its ASCII output stream stores each byte as one
 * character, and that text becomes its content when the stream is flushed or closed.
 */
package oracle.sql;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

public class CLOB
{
   public static final int MODE_READONLY = 0;

   public static final int MODE_READWRITE = 1;

   public static final int DURATION_SESSION = 10;

   protected String m_text = "";

   public static CLOB createTemporary(Connection conn, boolean cache, int duration)
   {
      // Arguments are ignored; the vendor class creates the LOB through the connection.
      return new CLOB();
   }

   public void open(int mode)
   {
   }

   public void close()
   {
   }

   public long length()
   {
      return m_text.length();
   }

   /**
    * Positions start at 1.
    */
   public String getSubString(long pos, int length)
   {
      return m_text.substring((int) pos - 1, (int) pos - 1 + length);
   }

   public OutputStream getAsciiOutputStream()
   {
      return new ByteArrayOutputStream()
      {
         public void flush()
         {
            m_text = toString(StandardCharsets.ISO_8859_1);
         }

         public void close()
         {
            m_text = toString(StandardCharsets.ISO_8859_1);
         }
      };
   }
}
