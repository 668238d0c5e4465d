package oracle.spatial.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * ByteOrder is the base of the byte orders in which doubles and unsigned integers are read and
 * written: ByteOrderBigEndian and ByteOrderLittleEndian.
 */
public abstract class ByteOrder
{
    public static final ByteOrder BIG_ENDIAN = new ByteOrderBigEndian();

    public static final ByteOrder LITTLE_ENDIAN = new ByteOrderLittleEndian();

    protected ByteOrder()
    {
    }

    public abstract void writeDouble(DataOutputStream dos, double value);

    /**
     * A stream that ends early throws a RuntimeException, not an IOException, as ByteOrderTest
     * expects.
     */
    public abstract double readDouble(DataInputStream dis);

    public abstract void writeUInt32(DataOutputStream dos, int value);

    /**
     * All 32 bits come back in a signed int, so bytes fffffffe read as -2.
     */
    public abstract int readUInt32(DataInputStream dis);
}
