/*
 * Implements the WKBasis read and write hooks for a binary encoding: byte-order flags, unsigned
 * 32-bit type codes and counts, and doubles all pass through ByteOrder, while the separator and
 * list-end hooks write or read nothing because the binary layout has no punctuation.
 * getWKInputStream wraps the input bytes in a WKBInputStream that reads them strictly in sequence.
 */
package oracle.spatial.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class WKB extends WKBasis implements WKAdapter {
   public WKB(ByteOrder defaultByteOrder) {
     super(defaultByteOrder);
   }
   public WKB() {
     super();
   }

   /**
    * Reads sequentially from one in-memory stream, so fields must be requested in exactly the
    * order they were written; ByteOrder performs every multi-byte conversion.
    */
   protected class WKBInputStream implements WKInputStream {
      final protected DataInputStream m_is;

      public WKBInputStream(byte[] bytes) {
         m_is = new DataInputStream(new ByteArrayInputStream(bytes));
      }

      public double readDouble(ByteOrder order) {
         return order.readDouble(m_is);
      }

      protected int readUInt32(ByteOrder order) {
         return order.readUInt32(m_is);
      }

      /**
       * Binary lists carry no opening or closing marker, so this hook, readEndList and
       * readSeparator consume nothing.
       */
      public void readStartList() {
      }

      public int readStartList(ByteOrder order) {
         // num points
         return readUInt32(order);
      }

      public void readEndList() {
      }

      public void readSeparator() {
      }

      /**
       * The type code is always read from the stream; parentLabel does not change the binary
       * layout.
       */
      public int readLabel(ByteOrder order, int parentLabel) {
         return readUInt32(order);
      }

      /**
       * Reads one flag byte: 0 means big-endian and 1 little-endian; any other value, or running
       * out of input, raises GeometryExceptionWithContext.
       */
      public ByteOrder readByteOrder()
            throws GeometryExceptionWithContext {
         try {
            byte encoding = m_is.readByte();
            switch (encoding) {
               case 0:
                  return ByteOrder.BIG_ENDIAN;

               case 1:
                  return ByteOrder.LITTLE_ENDIAN;

               default:
                  throw new GeometryExceptionWithContext(null,
                        "Byte order can only be either BIG_ENDIAN (encoded as 0) or LITTLE_ENDIAN (encoded as 1). Found encoding "
                              + encoding, null);
            }
         } catch (IOException e) {
            throw new GeometryExceptionWithContext(null, "IOException: "
                  + e.toString(), null);
         }
      }

   }

   protected WKInputStream getWKInputStream(byte[] bb) {
      return new WKBInputStream(bb);
   }

   protected void writeDouble(ByteOrder order, DataOutputStream os, double v)
         throws GeometryExceptionWithContext {
      order.writeDouble(os, v);
   }

   protected void writeUInt32(ByteOrder order, DataOutputStream os, int i)
         throws GeometryExceptionWithContext {
      order.writeUInt32(os, i);
   }

   /**
    * Writes 0 for a big-endian and 1 for a little-endian m_defaultByteOrder, the two values
    * readByteOrder accepts; with neither set, writing fails.
    */
   protected void writeByteOrder(DataOutputStream os)
         throws GeometryExceptionWithContext {
      if (m_defaultByteOrder instanceof ByteOrderBigEndian) {
         writeByte(os, 0);
      } else if (m_defaultByteOrder instanceof ByteOrderLittleEndian) {
         writeByte(os, 1);
      } else {
         throw new GeometryExceptionWithContext(null,
               "No default byte order has been specified.", null);
      }
   }

   protected void writeLabel(DataOutputStream os, int label,
         int parentLabel, ByteOrder order)
         throws GeometryExceptionWithContext {
      order.writeUInt32(os, label);
   }

   protected void writeCoordPairSeparator(DataOutputStream os)
         throws GeometryExceptionWithContext {
   }

   protected void writeGeometrySeparator(DataOutputStream os)
         throws GeometryExceptionWithContext {
   }

   protected void writeXYSeparator(DataOutputStream os)
         throws GeometryExceptionWithContext {
   }

   /**
    * In binary a list opens with just its count as uint32 in the given order; the no-argument form
    * below writes nothing.
    */
   protected void writeBeginningOfList(ByteOrder order, DataOutputStream os,
         int numPoints) throws GeometryExceptionWithContext {
      // write numpoints
      order.writeUInt32(os, numPoints);
   }

   protected void writeBeginningOfList(DataOutputStream os)
         throws GeometryExceptionWithContext {
   }

   protected void writeEndOfList(DataOutputStream os)
         throws GeometryExceptionWithContext {
   }

   /**
    * DataOutputStream.write keeps only the low eight bits of b; IO failures are rethrown as
    * GeometryExceptionWithContext.
    */
   protected void writeByte(DataOutputStream os, int b)
         throws GeometryExceptionWithContext {
      try {
         os.write(b);
      } catch (IOException e) {
         throw new GeometryExceptionWithContext(null, "IOException: "
               + e.toString(), null);
      }
   }

}
