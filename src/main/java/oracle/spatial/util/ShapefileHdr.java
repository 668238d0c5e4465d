package oracle.spatial.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * This Object holds information from the main shapefile header.
 */
class ShapefileHdr 
{
  public int fileCode;
  public int u1;
  public int u2;
  public int u3;
  public int u4;
  public int u5;

  public int fileLength;
  public int version;
  public int shapeType;
  public double Xmin;
  public double Ymin;
  public double Xmax;
  public double Ymax;
  public double Zmin;
  public double Zmax;
  public double Mmin;
  public double Mmax;

  public static final int size=100; // size of the header in bytes

  /**
   * Create a header object from a bytes buffer.
   */
  public void fromBuffer(byte[] buffer) throws IOException {
    // The stream reads the same array that is swapped below, so the swaps must happen before any
    // read. The caller's buffer is modified.
    DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(buffer));

    // Swap the little endian fields in place so they can be read as big endian
    ShapefileReaderJGeom.swapBytes(buffer, 28, 4);
    // Bytes 28 to 35 hold the version and shape type, which are stored little-endian.
    // DataInputStream reads big-endian, so they are reversed first.
    ShapefileReaderJGeom.swapBytes(buffer, 32, 4);
    // Bytes 36 to 99 hold the eight bounding-box doubles, which are also stored little-endian.
    for (int i = 36; i <= 92; i+=8) {
      ShapefileReaderJGeom.swapBytes(buffer, i, 8);
    }

    // The file code at byte 0 and the length at byte 24 are already big-endian and are read
    // unswapped.
    fileCode = dataIn.readInt();

    // Bytes 4 to 23 are five ints that are read and discarded, so u1 to u5 are never filled.
    for ( int i = 0; i < 5; i++ ) {
      dataIn.readInt();
    }

    fileLength = dataIn.readInt();
    version    = dataIn.readInt();
    shapeType  = dataIn.readInt();

    Xmin = dataIn.readDouble();
    Ymin = dataIn.readDouble();
    Xmax = dataIn.readDouble();
    Ymax = dataIn.readDouble();

    Zmin = dataIn.readDouble();
    Zmax = dataIn.readDouble();

    Mmin = dataIn.readDouble();
    Mmax = dataIn.readDouble();

  }

}
