package oracle.spatial.util;

import java.io.IOException;
import java.util.Hashtable;

import oracle.spatial.geometry.JGeometry;

/** 
 * This class contains useful methods to manipulate shapefile features.
 */
public class ShapefileFeatureJGeom
{

  /**
   * Get DBF field types and generate relation schema.
   */
  public static String getRelSchema(DBFReaderJGeom dbfReader)
  {
    // The schema is built as a comma-separated column list, one entry per supported field, in DBF
    // field order, for use in a CREATE TABLE column list.
    int numbOfFields = dbfReader.numFields();

    byte[] fieldTypes = new byte[numbOfFields];

    for (int i = 0; i < numbOfFields; i++) {
      fieldTypes[i] = dbfReader.getFieldType(i);
    }

    String relSchema = "";

    for (int i = 0; i < numbOfFields; i++) {
      // M, B and G fields print a notice and add no column. Any other unknown type code aborts the
      // whole schema with a RuntimeException.
      switch( fieldTypes[i] ) {
      case 'C':   // Character field
      case 'L':   // Logical field
	// The first column written gets no leading comma, even when earlier fields added none.
	if ( relSchema.length() == 0 ) {
	  relSchema = dbfReader.getFieldName(i).toLowerCase() + " VARCHAR2(" + dbfReader.getFieldLength( i ) + ")";
	} else {
	  relSchema = relSchema + ", " + dbfReader.getFieldName(i).toLowerCase() + " VARCHAR2(" + dbfReader.getFieldLength( i ) + ")";
	}
	break;
      // Dates are mapped to NUMBER(38) because the feature reader stores them as integers, such as
      // 19991231 for an eight-digit date.
      case 'D':   // Date field
	if ( relSchema.length() == 0 ) {
	  relSchema = dbfReader.getFieldName(i).toLowerCase() + " NUMBER(38)";
	} else {
	  relSchema = relSchema + ", " + dbfReader.getFieldName(i).toLowerCase() + " NUMBER(38)";
	}
	break;
      case 'N':   // Numeric, Number stored as a string, right justified, and padded with blanks to the width of the field.
	if ( relSchema.length() == 0 ) {
	  relSchema = dbfReader.getFieldName(i).toLowerCase() + " NUMBER";
	} else {
	  relSchema = relSchema + ", " + dbfReader.getFieldName(i).toLowerCase() + " NUMBER";
	}
	break;
      case 'M':   // Memo field
	System.out.println("Field type M not yet supported");
	break;
      case 'B':   // Binary
	System.out.println("Field type B not yet supported");
	break;
      case 'F':   // Floating point, stored as a string, right justified, and padded with blanks to the width of the field.
	if ( relSchema.length() == 0 ) {
	  relSchema = dbfReader.getFieldName(i).toLowerCase() + " NUMBER";
	} else {
	  relSchema = relSchema + ", " + dbfReader.getFieldName(i).toLowerCase() + " NUMBER";
	}
	break;
      case 'G':   // OLE 10 digits (a replacement character) representing a file
	System.out.println("Field type G not yet supported");
	break;
      case 'I':   // Integer field
	if ( relSchema.length() == 0 ) {
	  relSchema = dbfReader.getFieldName(i).toLowerCase() + " NUMBER(38)";
	} else {
	  relSchema = relSchema + ", " + dbfReader.getFieldName(i).toLowerCase() + " NUMBER(38)";
	}
	break;
      default:
	throw new RuntimeException("Undefined DBF field type (1) " + fieldTypes[i]);
      }
    }

    // The geometry column is always appended, alone when no DBF field produced a column.
    relSchema = ((relSchema.length() == 0) ? "" : relSchema + ", ") + "geometry MDSYS.SDO_GEOMETRY";

    return ( relSchema );
  }

  /**
   * Get DBF field types and generate relation schema (include the primary key).
   */
  public static String getRelSchema(DBFReaderJGeom dbfReader, String primaryKey)
  {
    String relSchema = getRelSchema(dbfReader);

    // The key column goes first. With key "id", the result is "id NUMBER(38), name VARCHAR2(20),
    // ..., geometry MDSYS.SDO_GEOMETRY".
    if ( primaryKey != null ) {
      relSchema = primaryKey + " NUMBER(38), " + relSchema;
    }

    return ( relSchema );
  }

  /**
   * Get the field names in an Oracle friendly format.
   * Unsupported field types leave a null entry at their position.
   */
  public static String[] getOraFieldNames(DBFReaderJGeom dbfReader, byte[] fieldTypes, int numbOfFields) throws IOException
  {
    // The array index follows the field index, so names stay aligned with field positions used
    // elsewhere.
    String[] fieldNames = new String[ numbOfFields ];
    int count = 0;

    for (int i = 0; i < numbOfFields; i++) {
      switch( fieldTypes[i] ) {
      case 'C':   // Character field
      case 'D':   // Date field
      case 'N':   // Numeric, Number stored as a string, right justified, and padded with blanks to the width of the field.
      case 'L':   // Logical field
      case 'F':   // Floating point, stored as a string, right justified, and padded with blanks to the width of the field.
      case 'I':   // Integer field
	fieldNames[ count ] = dbfReader.getFieldName(i).toLowerCase();
	break;
      case 'M':   // Memo field
	System.out.println("Field type M not yet supported");
	break;
      case 'B':   // Binary
	System.out.println("Field type B not yet supported");
	break;
      case 'G':   // OLE 10 digits (a replacement character) representing a file
	System.out.println("Field type G not yet supported");
	break;
      default:
	throw new RuntimeException("Undefined DBF field type (1) " + fieldTypes[i]);
      }
      // The index advances for unsupported types too, leaving null at that position rather than
      // shifting later names down.
      count++;
    }

    return fieldNames;
  }

  /**
   * Get a shapefile feature (a record with a geometry) and store it in a Hashtable.
   * The feature contains a JGeometry object storing the spatial part of the feature.
   */
  public static Hashtable fromRecordToFeature(DBFReaderJGeom dbfReader, ShapefileReaderJGeom shapefileReader, byte[] fieldTypes, int numbOfFields, int record, int SRID) throws IOException
  {
    // Create an adapter
    AdapterShapefileJGeom geomAdapter = new AdapterShapefileJGeom();

    // Hashtable to hold a feature
    Hashtable rowData = new Hashtable();

    // Get data contained in the record
    for (int i = 0; i < numbOfFields; i++) {
      // Column keys are lower-cased field names, matching the names produced by getRelSchema and
      // getOraFieldNames.
      switch( fieldTypes[i] ) {
      case 'L':   // Logical field 'T' or 'F'
      case 'C':   // Character field
	rowData.put(dbfReader.getFieldName(i).toLowerCase(), dbfReader.getFieldData(i, dbfReader.getRecord(record)));
	break;
      case 'M':   // Memo field
	System.out.println("Field type M not yet supported");
	break;
      case 'B':   // Binary
	System.out.println("Field type B not yet supported");
	break;
      case 'G':   // OLE 10 digits (a replacement character) representing a file
	System.out.println("Field type G not yet supported");
	break;
      case 'D':   // Date field, obtain data as an INT
	// Text that does not parse as an integer, such as a blank date, is stored as 0 rather than
	// failing the record.
	String testInt = dbfReader.getFieldData(i, dbfReader.getRecord(record)).trim();
	Integer iVal;
	try {
	  iVal = new Integer(testInt);
	} catch (NumberFormatException e) {
	  iVal = new Integer(0);
	}
	rowData.put(dbfReader.getFieldName(i).toLowerCase(), iVal);
	break;
      case 'N':   // Numeric, Number stored as a string, right justified, and padded with blanks to the width of the field.
      case 'F':   // Floating point, stored as a string, right justified, and padded with blanks to the width of the field.
      case 'I':   // Integer field
	Double rVal;
	try {
	  rVal = new Double(dbfReader.getFieldData(i, dbfReader.getRecord(record)));
	} catch (NumberFormatException e) {
	  rVal = new Double(0.0);
	}
	rowData.put(dbfReader.getFieldName(i).toLowerCase(), rVal);
	break;
      default:
	throw new RuntimeException("Undefined DBF field type (1) " + fieldTypes[i]);
      }
    }
    // Get geometry for this record.
    byte[] b = shapefileReader.getGeometryBytes(record);

    // Store the JGeometry geometry in the Hashtable.
    JGeometry geom = null;

    // A geometry that fails to import is printed and skipped. The row is still returned without a
    // "geometry" key, so callers must check for it.
    try
    {
      geom = geomAdapter.importGeometry(b, SRID);
    } catch (RuntimeException e) {
      e.printStackTrace();
    }

    if ( geom != null ) {
      // Put the geometry inside the row data (hashtable)
      rowData.put("geometry", geom);
    }

    // Return data
    return rowData;
  }
}
