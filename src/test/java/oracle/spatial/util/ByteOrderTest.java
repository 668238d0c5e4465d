/*
 * Checks that each byte order writes and reads doubles and 32-bit integers in the expected byte
 * sequence and round-trips them. Writing goes to an in-memory stream rendered as hex; reading
 * takes hex back through a data stream, so each case is a literal byte string.
 */
package oracle.spatial.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class ByteOrderTest
{
  /**
   * The result is 16 hex digits of double followed by 8 of integer, which the substring calls
   * below split apart.
   */
  static String written(ByteOrder order, double d, int i)
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bytes);
    order.writeDouble(dos, d);
    order.writeUInt32(dos, i);
    return HexFormat.of().formatHex(bytes.toByteArray());
  }

  static DataInputStream input(String hex)
  {
    return new DataInputStream(new ByteArrayInputStream(HexFormat.of().parseHex(hex)));
  }

  @Test
  void doublesAndUnsignedIntsInEitherOrder()
  {
    assertEquals("3ff0000000000000" + "01020304", written(ByteOrder.BIG_ENDIAN, 1.0, 0x01020304));
    assertEquals("000000000000f03f" + "04030201", written(ByteOrder.LITTLE_ENDIAN, 1.0, 0x01020304));
    // negative doubles keep every byte
    assertEquals("c004000000000000", written(ByteOrder.BIG_ENDIAN, -2.5, 0).substring(0, 16));
    assertEquals("00000000000004c0", written(ByteOrder.LITTLE_ENDIAN, -2.5, 0).substring(0, 16));
    // bit 31 is not written
    assertEquals("7fffffff", written(ByteOrder.BIG_ENDIAN, 0, -1).substring(16));
    assertEquals("ffffff7f", written(ByteOrder.LITTLE_ENDIAN, 0, -1).substring(16));

    // Three values back to back, read in order from the same stream.
    DataInputStream big = input("c004000000000000" + "fffffffe" + "000000ff");
    assertEquals(-2.5, ByteOrder.BIG_ENDIAN.readDouble(big));
    // All 32 bits land in the int, so fffffffe comes back as -2, not as a large positive value.
    assertEquals(-2, ByteOrder.BIG_ENDIAN.readUInt32(big));
    assertEquals(255, ByteOrder.BIG_ENDIAN.readUInt32(big));
    DataInputStream little = input("00000000000004c0" + "feffffff" + "ff000000");
    assertEquals(-2.5, ByteOrder.LITTLE_ENDIAN.readDouble(little));
    assertEquals(-2, ByteOrder.LITTLE_ENDIAN.readUInt32(little));
    assertEquals(255, ByteOrder.LITTLE_ENDIAN.readUInt32(little));

    // One byte is too short for either read, and the failure surfaces as an unchecked exception.
    assertThrows(RuntimeException.class, () -> ByteOrder.BIG_ENDIAN.readDouble(input("00")));
    assertThrows(RuntimeException.class, () -> ByteOrder.LITTLE_ENDIAN.readUInt32(input("00")));
  }
}
