package oracle.spatial.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * Provides a generic interface which other classes can use to read the dBase III
 * format files.
 */

public class DBFReaderJGeom
{
    private static final byte TERMINATOR = '\r';

    /**
     * The first byte of every record is its delete flag. This value marks a deleted record.
     */
    private static final byte DELETED = '*';

    /**
     * Initial I/O buffer size. openDBF enlarges the buffer when a record is longer.
     */
    private static final int MAX_CHRS = 1024;

    // main stream to dbf file
    RandomAccessFile mainFIS;

    DBFieldDesc[] fields;

    DBFileHdr file_hdr;

    int n_fields;

    int n_records;

    int record_sz;

    boolean big_endian;

    byte[] buffer; // temporary buffer for file i/o

    String namePrefix; // name prefix for *.dbf/ *.shx/*.shp files

    void init()
    {
        record_sz = n_records = n_fields = 0;
        fields = null;
        buffer = new byte[MAX_CHRS];
        file_hdr = new DBFileHdr();
        big_endian = true;
    }

    /**
     * Empty Constructor
     */
    public DBFReaderJGeom()
    {
        init();
    }

    /**
     * Contructor for creating a DBFReader given the name of the file, with or
     * without the .dbf extension.
     * 
     * @param fileName
     *            The name of the dbf file to open
     */
    public DBFReaderJGeom(String fileName) throws IOException
    {
        init();
        openDBF(fileName);
    }

    /**
     * Opens the dbf file.
     * 
     * @param fileName
     *            The name of the dbf file to open.
     */
    public void openDBF(String fileName) throws IOException
    {      

        namePrefix = new String(fileName);
        String inpFileName;
        // The ".dbf" test is case-sensitive, so "roads.DBF" is opened as "roads.DBF.dbf".
        // namePrefix drops everything from the last ".dbf" onward.
        if (fileName.lastIndexOf(".dbf") < 0)
        {
            inpFileName = new String(fileName + ".dbf");
            namePrefix = new String(fileName);
        }
        else
        {
            inpFileName = new String(fileName);
            namePrefix = new String(fileName.substring(0, fileName.lastIndexOf(".dbf")));
        }

        mainFIS = new RandomAccessFile(inpFileName, "r");

        // file header and field descriptors are 32 bytes each
        mainFIS.read(buffer, 0, 32); // read file header
        file_hdr.fromBuffer(buffer);

        n_records = file_hdr.n_records;
        record_sz = file_hdr.record_sz;
        // header_sz covers the 32-byte file header, one 32-byte descriptor per field and one
        // terminator byte. For example, header_sz 97 gives (97 - 1 - 32) / 32 = 2 fields.
        n_fields = (file_hdr.header_sz - 1 - 32) / 32;
        // Rejects negative counts and descriptor areas larger than the file. The long cast keeps
        // n_fields * 32 from overflowing, and the file is closed before throwing.
        if (n_fields < 0 || record_sz < 0 || (long) n_fields * 32 > mainFIS.length() - 32)
        {
            mainFIS.close();
            throw new IOException("Invalid dbf header in " + inpFileName);
        }
        // enlarge buffer if record_sz is > MAX_CHRS
        if (record_sz > MAX_CHRS)
        {
            // The buffer only grows, so getRecord can always read a whole record into it.
            buffer = new byte[record_sz];
        }

        // read each field descriptor
        fields = new DBFieldDesc[n_fields];

        int i;
        for (i = 0; i < n_fields; i++)
            fields[i] = new DBFieldDesc();

        byte[] field_buffer = new byte[n_fields * 32];
        mainFIS.read(field_buffer, 0, n_fields * 32);

        for (i = 0; i < n_fields; i++)
        {
            // fromBuffer parses from offset 0, so after each descriptor the remaining ones are
            // shifted left by 32. With 3 fields, 64 bytes move, then 32, then 0.
            fields[i].fromBuffer(field_buffer);

            // shift buffer data for the next field
            System.arraycopy(field_buffer, 32, field_buffer, 0, (n_fields - i - 1) * 32);
        }
    } // openDBF

    /**
     * Closes the dbf file.
     */
    public void closeDBF() throws IOException
    {
        if (mainFIS != null)
        {
            mainFIS.close();
        }
    } // closeDBF

    /**
     * Get the number of records.
     * 
     * @return The number of records as an integer.
     */
    public int numRecords()
    {
        return n_records;
    }

    /***************************************************
     * Get the number of columns in the file.
     *
     * @return The number of columns as an integer.
     ***************************************************/
    public int numFields()
    {
        return n_fields;
    }

    /**
     * Get the record size.
     * 
     * @return The record size as an integer.
     */
    public int recordSize()
    {
        return record_sz;
    }

    /**
     * Read the record specified by the record index & store in internal buffer.
     * 
     * @param index
     *            The 0-based index of the record.
     * 
     * @return The record data in a byte array.
     */
    public byte[] getRecord(int index)
    {
        // The offset is the file header, plus the descriptors, plus the terminator byte, plus the
        // preceding records. For example, with 2 fields, record_sz 20 and index 3: 32 + 64 + 1 +
        // 60 = 157.
        int offset = 32 + n_fields * 32 + 1 + index * record_sz;
        try
        {
            mainFIS.seek(offset);
            // Returns the shared internal buffer. The next getRecord call overwrites it, so
            // callers must copy any record they keep.
            mainFIS.read(buffer, 0, record_sz);
        }
        catch (IOException e)
        {
            System.err.println("Error: " + e);
            return null;
        }
        // A deleted record returns null, the same as an I/O error, so callers cannot tell the two
        // apart.
        if (buffer[0] == DELETED)
        {
            System.err.println("Record " + index + " has been deleted.");
            return null;
        }

        return buffer;
    } // getRecord

    /**
     * Read the field data from the byte buffer.
     * 
     * @param index
     *            The 0-based index of the field.
     * @param buffer
     *            The record data obtained by the getRecord method.
     * 
     * @return The field data as a String.
     */
    public String getFieldData(int index, byte[] buffer)
    {
        if (index >= 0 && index < n_fields)
        {
            // Each field starts after the flag byte plus the lengths of all earlier fields. For
            // example, with lengths 10 and 5, field 2 starts at 1 + 10 + 5 = 16.
            int offset = 1; // skip the first byte ( Delete flag)
            for (int j = 0; j < index; j++)
                offset += fields[j].field_len;

            // Decoded with the platform default charset. trim removes the space padding.
            return new String(buffer, offset, fields[index].field_len).trim();
        }
        else
        {
            System.err.println("invalid field index !");
            return null;
        }
    } // getFieldData

    /**
     * Get the field descriptor.
     * 
     * @param index
     *            The 0-based index of the field
     * 
     * @return The field descriptor.
     */
    DBFieldDesc getFieldDesc(int index)
    {
        return (index >= 0 && index < n_fields ? fields[index] : null);
    } // getFieldDesc

    /**
     * Get the length of the field.
     * 
     * @param index
     *            The 0-based index of the field.
     * 
     * @return The length of the field.
     */
    public int getFieldLength(int index)
    {
        return (index >= 0 && index < n_fields ? fields[index].field_len : -1);
    } // getFieldLength

    /**
     * Get the name of the field.
     * 
     * @param index
     *            The 0-based index of the field.
     * 
     * @return The name of the field
     */
    public String getFieldName(int index)
    {
        if (index >= 0 && index < n_fields)
        {
            String fname = new String(fields[index].name);
            return fname.substring(0, fname.indexOf(0));
        }
        else
        {
            System.err.println("invalid field index !");
            return null;
        }
    } // getFieldName

    /**
     * Get field type.
     * 
     * @param index
     *            The 0-based index of the field.
     * 
     * @return The field type.
     */
    public byte getFieldType(int index)
    {
        if (index >= 0 && index < n_fields)
        {
            byte ftype = fields[index].field_type;
            // Numeric fields with no decimal places are reported as 'I'. The stored descriptor
            // keeps 'N'.
            if (ftype == 'N' && fields[index].decimal_cnt == 0)
                ftype = 'I';
            return ftype;
        }

        System.err.println("invalid field index !");
        // '\0' signals an out-of-range index.
        return '\0';
    } // getFieldType

    /**
     * Print just the headers of the dbf file.
     */
    public void print()
    {
        System.out.println("\nDBF attributes: ");
        for (int i = 0, j = 0; i < n_fields; i++)
        {
            System.out.print(new String(fields[i].name) + " [" + (char) fields[i].field_type + "," + fields[i].field_len
                    + "], ");
            // j starts at 0 and is checked before it is incremented. The first line break comes
            // after five names, and later ones after every four.
            if (j == 4)
            {
                j = 0;
                System.out.print("\n");
            }
            j++;
        }
        System.out.print("\n");
        System.out.println("record_sz=" + record_sz + ", #records=" + n_records + ", #fields=" + n_fields);
    } // print


    /**
     * A column to be attached to a DbfRecord object.
     * Contains the name and value of the column.
     */
    public static abstract class RecordColumn {

    	protected byte [] columnName;
    	protected Vector values;
    			
    	public RecordColumn(byte [] columnName) {
    		// An 11-byte name is kept by reference, not copied. Other names are cut to 10 bytes
    		// and zero-filled to 11, so "ROAD" becomes R O A D plus 7 zero bytes.
    		if (columnName.length == 11)
    			this.columnName = columnName;
    		else {
    			// up to the first 10 chars, then nulls
    			byte [] bytes = new byte[11];
    			int i;
    			for (i=0; i<columnName.length && i < 10; i++) 
    				bytes[i] = columnName[i];
    			for (; i<11; i++)
    				bytes[i] = ( byte ) 0;
    			
    			this.columnName = bytes;
    		}
    		
    		values = new Vector();
    	}
    	
    	/**
    	 * Adds a value to the column
    	 * @param value the value
    	 */
    	public void addValue(byte [] value) {
    		// Values must not exceed getLength(). An exact-length array is stored by reference. A
    		// shorter one is copied and right-padded with spaces; for example, "AB" in a length-4
    		// column is stored as "AB  ".
    		if (value.length == getLength())
    			values.addElement(value);
    		else {
    			// pad with spaces out to the max length
    			byte [] bytes = new byte[getLength()];
    			int i;
    			for (i=0; i<value.length; i++)
    				bytes[i] = value[i];
    			for (; i<getLength(); i++)
    				bytes[i] = ' ';
    			
    			values.addElement(bytes);
    		}
    	}
    	
    	/**
    	 * @param index the value
    	 * @return the byte[] containing the value 
    	 */
    	public byte[] getValue(int index) {
    		// Returns the stored array itself, so changes by the caller alter the column's value.
    		return (byte[]) values.elementAt(index);	
    	}

    	/**
    	 * @return the column name; 11 chars, 0-padded
    	 */
    	public byte[] getName() {
    		return columnName;
    	}
    	
    	/**
    	 * @return the number of values
    	 */
    	public int getNumValues() {
    		return values.size();
    	}
    	
    	/**
    	 * @return the type of column (see dbf file spec)
    	 */
    	public byte getType() {
    		return ' ';
    	}
    	
    	/**
    	 * @return the maximum value field length for this column (see dbf file spec)
    	 */
    	public int getLength() {
    		return 0;
    	}
    	
    	/**
    	 * @return the number of decimal digits for this column (see dbf file spec; 0 if not applicable)
    	 */
    	public int getDecimalDigits() {
    		return 0;
    	}
    }
    
    /**
     * class for character columns
     */
    public static class CharacterColumn extends RecordColumn {
    	
    	protected int columnLength;
    			
    	public CharacterColumn(byte [] columnName, int columnLength) {
    		super(columnName);
    		this.columnLength = columnLength; 
    	}

    	public byte getType() {
    		return 'C';
    	}
    	
    	public int getLength() {
    		return columnLength;
    	}
    }
    
    /**
     * class for date columns 
     */
    public static class DateColumn extends RecordColumn {
		
		public DateColumn(byte [] columnName) {
			super(columnName);
		}

		public byte getType() {
			return 'D';
		}
		
		public int getLength() {
			return 8;
		}
    }
    
    /**
     * class for numeric columns
     */
    public static class NumericColumn extends RecordColumn {
    	
    	protected int columnLength;
    	protected int columnDecimalDigits;
    			
    	public NumericColumn(byte [] columnName, int columnLength, int columnDecimalDigits) {
    		super(columnName);
    		this.columnLength = columnLength; 
    		this.columnDecimalDigits = columnDecimalDigits;
    	}

    	public int getDecimalDigits() {
    		return columnDecimalDigits;
    	}

    	public byte getType() {
    		return 'N';
    	}
    	
    	public int getLength() {
    		return columnLength;
    	}
    }
    
    /**
     * class for logical columns
     */
    public static class LogicalColumn extends RecordColumn {
			
			public LogicalColumn(byte [] columnName) {
				super(columnName);
			}

			public byte getType() {
				return 'L';
			}
			
			public int getLength() {
				return 1;
			}
    }
}
