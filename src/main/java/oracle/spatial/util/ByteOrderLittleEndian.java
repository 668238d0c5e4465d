package oracle.spatial.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * ByteOrderLittleEndian provides methods for converting between Oracle's
 * integer and "real" byte order format and Spatial's internal representation of 
 * byte ordering (little-endian).
 *
 */

public class ByteOrderLittleEndian extends ByteOrder
{

   protected ByteOrderLittleEndian()
   {
       super();
   }

   /**
    * Write double to buffered output stream.
    * 
    * @param dos The buffered output stream to which the little-endian number will 
    *                be written.
    * @param value The double value to write.
    */
   public void writeDouble(DataOutputStream dos,double value)
   {
       try
       {
           // Writes the IEEE 754 bits least significant byte first. For example, 1.0 is written as
           // 00 00 00 00 00 00 F0 3F.
           long bits = Double.doubleToLongBits(value);
           dos.writeByte((int) (bits & 0xFFL));
           dos.writeByte((int) ((bits & 0xFF00L) >> 8));
           dos.writeByte((int) ((bits & 0xFF0000L) >> 16));
           dos.writeByte((int) ((bits & 0xFF000000L) >> 24));
           dos.writeByte((int) ((bits & 0xFF00000000L) >> 32));
           dos.writeByte((int) ((bits & 0xFF0000000000L) >> 40));
           dos.writeByte((int) ((bits & 0xFF000000000000L) >> 48));
           // The arithmetic shift may leave sign bits above bit 7 for negative values. writeByte
           // keeps only the low eight bits.
           dos.writeByte((int) ((bits & 0xFF00000000000000L) >> 56));
       } 
       catch(IOException e)
       {
    	   e.printStackTrace();
    	   throw new RuntimeException();
       }
   } // writeDouble

   /**
    * Read double from Data input stream.
    * 
    * @param dis The data input stream where little-endian number data resides.
    * 
    * @return The number read as a double.
    */
   public double readDouble(DataInputStream dis)
   {
       try
       {
           long b1 = dis.readByte();
           // Converts each signed byte to 0..255 so no sign extension leaks into the higher bytes
           // when shifted.
           if (b1 < 0) b1 += 256;
           long b2 = dis.readByte();
           if (b2 < 0) b2 += 256;
           long b3 = dis.readByte();
           if (b3 < 0) b3 += 256;
           long b4 = dis.readByte();
           if (b4 < 0) b4 += 256;
           long b5 = dis.readByte();
           if (b5 < 0) b5 += 256;
           long b6 = dis.readByte();
           if (b6 < 0) b6 += 256;
           long b7 = dis.readByte();
           if (b7 < 0) b7 += 256;
           long b8 = dis.readByte();
           if (b8 < 0) b8 += 256;

           // The last byte read, b8, is the most significant. The fields do not overlap, so + acts
           // as bitwise OR.
           return(Double.longBitsToDouble(
                 (b8 << 56) + (b7 << 48) + (b6 << 40)
                 + (b5 << 32) + (b4 << 24) + (b3 << 16)
                 + (b2 << 8) + b1));
       }
       catch(IOException e)
       {
      	 e.printStackTrace();
      	 throw new RuntimeException();
       }
   } // readDouble


   /**
    * Write unsigned integer to buffered output stream.
    *
    * @param dos The buffered output stream to which the little-endian number will
    *                be written.
    * @param value The integer value to write.
    */
   public void writeUInt32(DataOutputStream dos,int value)
   {
       try
       {
           dos.writeByte(value & 0xFF);
           dos.writeByte((value & 0xFF00) >> 8);
           dos.writeByte((value & 0xFF0000) >> 16);
           // The most significant byte is written last and masked with 0x7F, so bit 31 is never
           // written. For example, -1 comes out as FF FF FF 7F.
           dos.writeByte((value & 0x7F000000) >> 24);
       }
       catch(IOException e)
       {
      	 e.printStackTrace();
      	 throw new RuntimeException();
       }
   } // writeUInt32

   /**
    * Read unsigned integer from Data input stream.
    *
    * @param dis The data input stream where little-endian number data resides.
    *
    * @return The number read as an integer.
    */
   public int readUInt32(DataInputStream dis)
   {
        try
        {
           int b1 = dis.readByte();
           if (b1 < 0) b1 += 256;
           int b2 = dis.readByte();
           if (b2 < 0) b2 += 256;
           int b3 = dis.readByte();
           if (b3 < 0) b3 += 256;
           int b4 = dis.readByte();
           if (b4 < 0) b4 += 256;

           // b4 is the most significant byte. If it is 0x80 or more, the result is a negative int.
           return( b4 << 24 | b3 << 16 | b2 << 8 | b1);
        }
        catch(IOException e)
        {
      	 e.printStackTrace();
      	 throw new RuntimeException();
        }
   } // readUInt32
}
