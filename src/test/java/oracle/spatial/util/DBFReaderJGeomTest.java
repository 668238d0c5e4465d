/*
 * Checks the DBF reader against a fixture of three records and five fields, then the column
 * classes that pad values to a fixed width, and then ShapefileFeatureJGeom. That class turns DBF
 * fields into a relational schema and, together with the matching .shp record, into a table of
 * field values plus a geometry. Broken or edited headers are made by copying the fixture into a
 * temporary folder and overwriting single header bytes.
 */
package oracle.spatial.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import oracle.spatial.geometry.JGeometry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBFReaderJGeomTest
{
  static final String DBF = "src/test/resources/point.dbf";

  /**
   * Collects each field's type byte in field order, which is the form that getOraFieldNames and
   * fromRecordToFeature take.
   */
  static byte[] types(DBFReaderJGeom dbf)
  {
    byte[] types = new byte[dbf.numFields()];
    for (int i = 0; i < types.length; i++)
      types[i] = dbf.getFieldType(i);
    return types;
  }

  @Test
  void readsFieldsAndRecords() throws Exception
  {
    // The base name without the .dbf extension opens the same file as the full path used
    // elsewhere.
    DBFReaderJGeom dbf = new DBFReaderJGeom("src/test/resources/point");
    assertEquals(3, dbf.numRecords());
    assertEquals(5, dbf.numFields());
    // The field lengths add up to 36; the record size of 37 also counts the one-byte deletion flag
    // that starts each dBase record.
    assertEquals(37, dbf.recordSize());
    String[] names = { "name", "value", "count", "day", "flag" };
    byte[] types = { 'C', 'N', 'I', 'D', 'L' };
    int[] lengths = { 12, 10, 5, 8, 1 };
    for (int i = 0; i < 5; i++)
    {
      assertEquals(names[i], dbf.getFieldName(i));
      assertEquals(types[i], dbf.getFieldType(i));
      assertEquals(lengths[i], dbf.getFieldLength(i));
    }
    // getFieldType reports field 2 as 'I' while its stored descriptor still holds 'N', so the
    // integer type is reported by the reader and is not the byte in the file.
    assertEquals('N', dbf.getFieldDesc(2).field_type, "the descriptor keeps N");
    // An index past the last field gives length -1 and type 0 instead of throwing; getFieldData
    // gives null for it.
    assertEquals(-1, dbf.getFieldLength(5));
    assertEquals(0, dbf.getFieldType(5));

    // Values come back as their stored text: the number keeps its three decimals and the date
    // field its eight characters.
    String[] first = { "first", "1.250", "7", "20240131", "T" };
    byte[] record = dbf.getRecord(0);
    for (int i = 0; i < 5; i++)
      assertEquals(first[i], dbf.getFieldData(i, record));
    // A record marked deleted reads as null, but index 2 still reaches the third record, so
    // indices count deleted records too.
    assertNull(dbf.getRecord(1), "deleted record");
    assertEquals("third", dbf.getFieldData(0, dbf.getRecord(2)));
    assertNull(dbf.getFieldData(5, record));

    // print writes to System.out, so the stream is swapped and then restored in finally, even if
    // print throws.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try
    {
      dbf.print();
    }
    finally
    {
      System.setOut(out);
    }
    // Each field prints as [type,length], and the summary line gives the record size, the record
    // count and the field count.
    assertTrue(printed.toString().contains(" [C,12], "));
    assertTrue(printed.toString().contains("record_sz=37, #records=3, #fields=5"));
    dbf.closeDBF();
  }

  @Test
  void corruptHeaderIsIOException(@TempDir Path dir) throws Exception
  {
    byte[] bytes = Files.readAllBytes(Path.of(DBF));
    bytes[8] = 0;  // header size 0 gives a negative field count
    bytes[9] = 0;
    Path corrupt = dir.resolve("corrupt.dbf");
    Files.write(corrupt, bytes);
    // The constructor itself must fail, before any record is read.
    IOException e = assertThrows(IOException.class, () -> new DBFReaderJGeom(corrupt.toString()));
    assertTrue(e.getMessage().startsWith("Invalid dbf header"));
  }

  @Test
  void columns()
  {
    // A name longer than ten characters is cut to ten plus a NUL byte. A shorter value is padded
    // with spaces, "AB" to "AB  ", while a value of exactly the column length is kept as the same
    // array.
    DBFReaderJGeom.CharacterColumn c = new DBFReaderJGeom.CharacterColumn("ROADNAME_LONG".getBytes(), 4);
    assertArrayEquals("ROADNAME_L\0".getBytes(), c.getName());
    byte[] exact = "ABCD".getBytes();
    c.addValue("AB".getBytes());
    c.addValue(exact);
    assertArrayEquals("AB  ".getBytes(), c.getValue(0));
    assertSame(exact, c.getValue(1));
    assertEquals(2, c.getNumValues());
    assertEquals('C', c.getType());
    assertEquals(4, c.getLength());

    byte[] eleven = "ROAD\0\0\0\0\0\0\0".getBytes();
    // An 11-byte name is kept as the given array, and "1.5" is padded on the right with seven
    // spaces to the width of 10.
    DBFReaderJGeom.NumericColumn n = new DBFReaderJGeom.NumericColumn(eleven, 10, 3);
    assertSame(eleven, n.getName());
    n.addValue("1.5".getBytes());
    assertArrayEquals("1.5       ".getBytes(), n.getValue(0));
    assertEquals('N', n.getType());
    assertEquals(10, n.getLength());
    assertEquals(3, n.getDecimalDigits());

    // Date and logical columns have fixed widths: 8 for a date, with no decimals, and 1 for a
    // logical, so an empty value becomes a single space.
    DBFReaderJGeom.DateColumn d = new DBFReaderJGeom.DateColumn("DAY".getBytes());
    assertEquals('D', d.getType());
    assertEquals(8, d.getLength());
    assertEquals(0, d.getDecimalDigits());
    DBFReaderJGeom.LogicalColumn l = new DBFReaderJGeom.LogicalColumn("FLAG".getBytes());
    l.addValue(new byte[0]);
    assertArrayEquals(" ".getBytes(), l.getValue(0));
    assertEquals('L', l.getType());
  }

  @Test
  void featuresOfShapefileRecords(@TempDir Path dir) throws Exception
  {
    DBFReaderJGeom dbf = new DBFReaderJGeom(DBF);
    String schema = "name VARCHAR2(12), value NUMBER, count NUMBER(38), day NUMBER(38), flag VARCHAR2(1), "
      + "geometry MDSYS.SDO_GEOMETRY";
    assertEquals(schema, ShapefileFeatureJGeom.getRelSchema(dbf));
    assertEquals("id NUMBER(38), " + schema, ShapefileFeatureJGeom.getRelSchema(dbf, "id"));
    assertEquals(schema, ShapefileFeatureJGeom.getRelSchema(dbf, null));
    // a first field of an unsupported type adds no column and no comma
    byte[] bytes = Files.readAllBytes(Path.of(DBF));
    // Field descriptors start at byte 32, and the type byte is at offset 11 of each descriptor, so
    // this turns the first field into a memo.
    bytes[32 + 11] = 'M';
    Path memo = dir.resolve("memo.dbf");
    Files.write(memo, bytes);
    assertEquals(schema.substring(schema.indexOf("value")), ShapefileFeatureJGeom.getRelSchema(new DBFReaderJGeom(memo.toString())));

    byte[] types = types(dbf);
    assertArrayEquals(new String[] { "name", "value", "count", "day", "flag" },
      ShapefileFeatureJGeom.getOraFieldNames(dbf, types, 5));
    // An unsupported type ('M') gives a null name, while an unknown type ('X') throws.
    assertArrayEquals(new String[] { "name", null, "count" },
      ShapefileFeatureJGeom.getOraFieldNames(dbf, new byte[] { 'C', 'M', 'D' }, 3));
    assertThrows(RuntimeException.class, () -> ShapefileFeatureJGeom.getOraFieldNames(dbf, new byte[] { 'X' }, 1));

    ShapefileReaderJGeom shp = new ShapefileReaderJGeom("src/test/resources/point.shp");
    Hashtable feature = ShapefileFeatureJGeom.fromRecordToFeature(dbf, shp, types, 5, 0, 8307);
    assertEquals("first", feature.get("name"));
    assertEquals(1.25, feature.get("value"));
    assertEquals(7.0, feature.get("count"));
    assertEquals(20240131, feature.get("day"));
    assertEquals("T", feature.get("flag"));
    assertArrayEquals(new double[] { 1, 2 }, ((JGeometry) feature.get("geometry")).getPoint());

    // a blank date and number become 0
    feature = ShapefileFeatureJGeom.fromRecordToFeature(dbf, shp, types, 5, 2, 0);
    assertEquals(0, feature.get("day"));
    assertEquals(0.0, feature.get("value"));
    assertArrayEquals(new double[] { -3.5, 4.75 }, ((JGeometry) feature.get("geometry")).getPoint());
    shp.closeShapefile();
    dbf.closeDBF();
  }
}
