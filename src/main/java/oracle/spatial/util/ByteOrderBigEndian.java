package oracle.spatial.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * ByteOrderBigEndian provides methods for converting between Oracle's integer
 * and "real" byte order format and Spatial's internal representation of byte
 * ordering (big-endian).
 */
public class ByteOrderBigEndian extends ByteOrder
{

    protected ByteOrderBigEndian()
    {
        super();
    }

    /**
     * Write double to buffered output stream.
     * 
     * @param dos
     *            The buffered output stream to which the big-endian number will
     *            be written.
     * @param value
     *            The double value to write.
     */
    public void writeDouble(DataOutputStream dos, double value)
    {
        try
        {
            // Writes the IEEE 754 bits most significant byte first. For example, 1.0 has bits
            // 0x3FF0000000000000 and is written as 3F F0 00 00 00 00 00 00.
            long bits = Double.doubleToLongBits(value);
            // For negative doubles the arithmetic shift carries sign bits into the high part, but
            // writeByte keeps only the low eight bits, so the right byte is still written.
            dos.writeByte((int) ((bits & 0xFF00000000000000L) >> 56));
            dos.writeByte((int) ((bits & 0xFF000000000000L) >> 48));
            dos.writeByte((int) ((bits & 0xFF0000000000L) >> 40));
            dos.writeByte((int) ((bits & 0xFF00000000L) >> 32));
            dos.writeByte((int) ((bits & 0xFF000000L) >> 24));
            dos.writeByte((int) ((bits & 0xFF0000L) >> 16));
            dos.writeByte((int) ((bits & 0xFF00L) >> 8));
            dos.writeByte((int) (bits & 0xFFL));
        }
        catch (IOException e)
        {
        	e.printStackTrace();
            // IOException is rethrown unchecked with no message. The printed stack trace is the
            // only record of the cause.
            throw new RuntimeException();
        }
    } // writeDouble

    /**
     * Read double from Data input stream.
     * 
     * @param dis
     *            The data input stream where big-endian number data resides.
     * 
     * @return The number read as a double.
     */
    public double readDouble(DataInputStream dis)
    {
        try
        {
            long b1 = dis.readByte();
            // readByte is signed (-128..127). Adding 256 maps it to 0..255 so the shifts below do
            // not sign-extend; for example, 0xF0 read as -16 becomes 240.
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

            // The first byte read is the most significant. The shifted fields never overlap, so +
            // acts as bitwise OR.
            return (Double.longBitsToDouble((b1 << 56) + (b2 << 48) + (b3 << 40) + (b4 << 32) + (b5 << 24)
                    + (b6 << 16) + (b7 << 8) + b8));
        }
        catch (IOException e)
        {
        	e.printStackTrace();
            throw new RuntimeException();
        }
    } // readDouble

    /**
     * Write unsigned integer to buffered output stream.
     * 
     * @param dos
     *            The buffered output stream to which the big-endian number will
     *            be written.
     * @param value
     *            The integer value to write.
     */
    public void writeUInt32(DataOutputStream dos, int value)
    {
        try
        {
            // The top byte is masked with 0x7F, so bit 31 is never written. For example, -1
            // (0xFFFFFFFF) is written as 7F FF FF FF.
            dos.writeByte((value & 0x7F000000) >> 24);
            dos.writeByte((value & 0xFF0000) >> 16);
            dos.writeByte((value & 0xFF00) >> 8);
            dos.writeByte((value & 0xFF));
        }
        catch (IOException e)
        {
        	e.printStackTrace();
            throw new RuntimeException();
        }
    } // writeUInt32

    /**
     * Read unsigned integer from Data input stream.
     * 
     * @param dis
     *            The data input stream where big-endian number data resides.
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

            // A first byte of 0x80 or more lands in the sign bit, so the result is negative. For
            // example, FF FF FF FF reads as -1.
            return ((b1 << 24) + (b2 << 16) + (b3 << 8) + b4);
        }
        catch (IOException e)
        {
        	e.printStackTrace();
            throw new RuntimeException();
        }
    } // readUInt32

}
