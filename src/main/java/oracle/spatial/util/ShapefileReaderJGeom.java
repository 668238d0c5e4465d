package oracle.spatial.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

public class ShapefileReaderJGeom
{
  /**
   * Shared by every instance and every static call. Only polygon construction uses it.
   */
  protected static OracleConnection m_conn;
  // Shapefile types
  // Actual shape type constants
  public static final int AV_NULL = 0;
  public static final int AV_POINT = 1;
  public static final int AV_POLYLINE = 3;
  public static final int AV_POLYGON = 5;
  public static final int AV_MULTIPOINT = 8;
  // Z-types, which may carry a measure as well
  public static final int AV_POINTZ = 11;
  public static final int AV_POLYLINEZ = 13;
  public static final int AV_POLYGONZ = 15;
  public static final int AV_MULTIPOINTZ = 18;
  // M-types define measures without Z
  public static final int AV_POINTM = 21;
  public static final int AV_POLYLINEM = 23;
  public static final int AV_POLYGONM = 25;
  public static final int AV_MULTIPOINTM = 28;
  // Shared fields
  protected int nRecords; // number of records in file
  protected int type = AV_NULL;
  protected double zMax; // z-range, if available
  protected double zMin;
  protected double measureMax; // measure range, if available
  protected double measureMin;
  // Buffers
  protected byte[] recBuffer;
  protected double[] partBuffer;
  protected int bufferLen;
  protected int partBufferLen;
  protected int cnt;
  // the root name of the shapefile, without extensions
  protected String namePrefix;
  // Main file header
  protected ShapefileHdr mainFileHdr;
  // Index file header
  protected ShapefileHdr idxFileHdr;
  // Main file
  protected RandomAccessFile mainFIS;

  // Index file
  protected RandomAccessFile idxFIS;

  //
  // PUBLIC INTERFACES
  //
  /**
   * Returns the number of dimensions for the given shape type; for Z-types,
   * a measure value that is missing or a no-data value gives 3, else 4
   */
  public static int getShpDims(int shapeType, double z) throws Exception
  {
    // Z types report 4 only when z holds a real measure. M types report 3 whatever z holds.
    switch(shapeType)
    {
      case AV_NULL:
        return 0;

      case AV_POINT:
      case AV_POLYGON:
      case AV_POLYLINE:
      case AV_MULTIPOINT:
        return 2;
      // these case groups should be mutually exclusive

      case AV_POINTZ:
      case AV_POLYGONZ:
      case AV_POLYLINEZ:
      case AV_MULTIPOINTZ:
      {
        if( (Double.isNaN(z)) || (z <= -1.e39))
        {
          return 3;
        }
        else
        {
          return 4;
        }
      }

      case AV_POINTM:
      case AV_POLYGONM:
      case AV_POLYLINEM:
      case AV_MULTIPOINTM:
        return 3;// has to be M dimension

      default:
        throw new Exception("Type not recognized: " + shapeType);
    }// end switch()
  }// end getShpDims()

  public static void setOracleConnection(OracleConnection conn)
  {
    m_conn = conn;
  }

  /**
   * Takes record bytes as returned by getGeometryBytes. They hold an 8 byte record header, then
   * the shape type as a little-endian int at byte 8, then the shape content from byte 12.
   */
  public static JGeometry getGeometry(byte[] record, int srid) throws Exception
  {
    // the shape type follows the 8 byte record header
    return getGeometry(record, makeIntLittleEndian(record, 8), 12, srid);
  }

  /**
   * offset is where the shape content starts, just after the type. Type 28 has no case and reaches
   * the default, like any unknown type. A null shape returns null.
   */
  protected static JGeometry getGeometry(byte[] record, int type, int offset, int srid) throws Exception
  {
    switch(type)
    {
      case AV_NULL:
      {
        return null;
      }

      case AV_POINT:
      {
        return makePoint(record, offset, srid);
      }

      case AV_POLYGON:
      case AV_POLYLINE:
      {
        return makePoly(record, type, offset, srid);
      }

      case AV_MULTIPOINT:
      {
        return makeMPoint(record, offset, srid);
      }

      case AV_POINTZ:
      {
        return makePointZ(record, offset, srid);
      }

      case AV_POLYGONZ:
      case AV_POLYLINEZ:
      {
        return makePolyZ(record, type, offset, srid);
      }

      case AV_MULTIPOINTZ:
      {
        return makeMPointZ(record, offset, srid);
      }

      case AV_POINTM:
      {
        return makePointM(record, offset, srid);
      }

      case AV_POLYGONM:
      case AV_POLYLINEM:
      {
        return makePolyM(record, type, offset, srid);
      }

      default:
        // The message includes the record length to help tell a bad type from a short record.
        throw new Exception("Type not supported: " + type + " / " + record.length);
    }// end switch()
  }// end getGeometry()

  protected static JGeometry makePoint(byte[] arr, int offset, int srid) throws IOException
  {
    double x, y;
    x = makeDoubleLittleEndian(arr, offset);
    offset += 8;
    y = makeDoubleLittleEndian(arr, offset);
    offset += 8;
    return JGeometry.createPoint(new double[]{x, y}, 2, srid);
  }// end makePoint()

  protected static JGeometry makePointZ(byte[] arr, int offset, int srid) throws IOException
  {
    double x, y, z, m;
    x = makeDoubleLittleEndian(arr, offset);
    offset += 8;
    y = makeDoubleLittleEndian(arr, offset);
    offset += 8;
    z = makeDoubleLittleEndian(arr, offset);
    offset += 8;
    m = makeDoubleLittleEndian(arr, offset);
    // With no measure block the read runs past the record end and returns NaN, giving a 3D point.
    // A measure at or below -1e39 also counts as none.
    if( (Double.isNaN(m)) || (m <= -1.e39))
    {
      return JGeometry.createPoint(new double[]{x, y, z}, 3, srid);
    }
    else
    {
      // Four ordinates with dimension 3; the fourth is the measure.
      return JGeometry.createLRSPoint(new double[]{x, y, z, m}, 3, srid);
    }
  }// end makePointZ()

  protected static JGeometry makePointM(byte[] arr, int offset, int srid) throws IOException
  {
    double x, y, m;
    x = makeDoubleLittleEndian(arr, offset);
    offset += 8;
    y = makeDoubleLittleEndian(arr, offset);
    offset += 8;
    m = makeDoubleLittleEndian(arr, offset);
    offset += 8;
    // A no-data measure becomes NaN, but a point with a measure is always returned.
    if(m <= -1.e39)
    {
      m = Double.NaN;
    }
    return JGeometry.createLRSPoint(new double[]{x, y, m}, 2, srid);
  }// end makePointM()

  protected static JGeometry makeMPoint(byte[] arr, int offset, int srid) throws IOException
  {
    int nPoints;
    JGeometry[] points;
    // Skips the four doubles of the bounding box ahead of the point count.
    offset += 32;// skip stuff we don't use

    // At 16 bytes per x-y pair, the count is bounded by the remaining record length.
    nPoints = readCount(arr, offset, 16);
    points = new JGeometry[nPoints];
    offset += 4;// past # points

    // get the points
    for(int k = 0 ; k < nPoints ; k++)
    {
      double x, y;
      x = makeDoubleLittleEndian(arr, offset);
      offset += 8;
      y = makeDoubleLittleEndian(arr, offset);
      offset += 8;
      points[k] = JGeometry.createPoint(new double[]{x, y}, 2, srid);
    }// end for(0..nPoints)

    double[][] coords = new double[points.length][];
    for(int i = 0 ; i < points.length ; i++)
      coords[i] = points[i].getPoint();
    return JGeometry.createMultiPoint(coords, 2, srid);
  }// end makeMPoint()

  protected static JGeometry makeMPointZ(byte[] arr, int offset, int srid) throws IOException
  {
    int nPoints;
    JGeometry[] points;
    offset += 32;// skip stuff we don't use

    nPoints = readCount(arr, offset, 16);
    points = new JGeometry[nPoints];
    offset += 4;// past # points

    // since z is a separate block from x-y, we have to get 2 offsets
    int offsetZ = offset + (16 * nPoints) + 16;// end of x-y + header of z block
    // get the points

    for(int k = 0 ; k < nPoints ; k++)
    {
      double x, y, z;
      x = makeDoubleLittleEndian(arr, offset);
      offset += 8;
      y = makeDoubleLittleEndian(arr, offset);
      offset += 8;
      // With 3 points and offset 48 after the count, the z values start at 48 + 48 + 16 = 112.
      z = makeDoubleLittleEndian(arr, offsetZ);
      offsetZ += 8;
      points[k] = JGeometry.createPoint(new double[]{x, y, z}, 3, srid);
    }// end for(0..nPoints)

    double[][] coords = new double[points.length][];
    for(int i = 0 ; i < points.length ; i++)
      coords[i] = points[i].getPoint();
    return JGeometry.createMultiPoint(coords , 3, srid);
  }// end makeMPointZ()

  /**
   Twice the signed area of the ring, computed from its X,Y ordinates
   */
  public static double signedArea2(JGeometry geom)
  {
    // Only X and Y of each point are used, whatever the dimension count.
    double[] ords = geom.getOrdinatesArray();
    int dims = geom.getDimensions();
    int len = geom.getNumPoints();

    double area = 0;
    // Treats the points as a closed ring and sums the len-1 edges between neighbours, so the last
    // point must repeat the first. The unit square (0,0),(1,0),(1,1),(0,1),(0,0) gives 0+1+1+0 =
    // 2; listed clockwise it gives -2.
    for(int k = 0 ; k < len - 1 ; k++)
    {
      double x0 = ords[k * dims];
      double y0 = ords[(k * dims) + 1];
      double x1 = ords[(k + 1) * dims];
      double y1 = ords[((k + 1) * dims) + 1];
      area += ((x0 * y1) - (y0 * x1));
    }// end for(0..len)

    return area;
  }// end signedArea2()

  /**
   Construct a JGeometry from the shapefile representation of a polyline or a polygon
   */
  protected static JGeometry makePoly(byte[] arr, int type, int offset, int srid) throws IOException
  {
    // these are in the raw shp record
    int nparts = 0, npoints = 0;
    int[] parts = null;
    double[] coords = null;
    JGeometry[] shells = null;
    // Skips the four doubles of the bounding box that lie between the shape type and the part
    // count.
    offset += 32;// skip stuff we don't use

    // Each part index takes 4 bytes, so the count is bounded by the bytes left. npoints below is
    // bounded at 16 bytes per x-y pair.
    nparts = readCount(arr, offset, 4);
    // number of parts (lines/shells/paths)
    parts = new int[nparts + 1];
    // we need a more easily managed array
    offset += 4;
    npoints = readCount(arr, offset, 16);
    // total # of points
    offset += 4;
    parts[nparts] = npoints;
    // easiest way to handle the last part
    for(int k = 0 ; k < nparts ; k++)
    {
      // get each starting offset;
      parts[k] = makeIntLittleEndian(arr, offset);
      offset += 4;
    }// end for(numParts)
    // This must run before the part loops. Together with the sentinel parts[nparts] = npoints, it
    // keeps every length parts[k+1] - parts[k] at zero or more. For example, parts {0,3} with
    // npoints 5 give lengths 3 and 2.
    checkParts(parts);
    if(type == AV_POLYGON)
    {
      // ******************** AV_POLYGON *******************************
      shells = new JGeometry[nparts];
      // Coordinates are read one after another from offset. The start indices only set each part's
      // length, so the parts' points must lie in order with no gaps.
      for(int k = 0 ; k < nparts ; k++)
      {
        // *** POLYGON
        // *** PART LOOP
        int pLen = (parts[k + 1] - parts[k]);
        int coordLen = 2 * pLen;
        // 2 = x,y
        coords = new double[coordLen];
        for(int j = 0 ; j < (pLen * 2) ; j++)
        {
          coords[j] = makeDoubleLittleEndian(arr, offset);
          offset += 8;
        }// end for(2*pLen)
        shells[k] = JGeometry.createLinearLineString(coords, 2, srid);
      }// end for(numParts)
      // now that we have a JGeometry representing each ring/part,
      // root it out to an array of double arrays
      double[][] coordsP = new double[shells.length][];
      for(int i = 0 ; i < shells.length ; i++)
      {
        coordsP[i] = shells[i].getOrdinatesArray();
      }// end for(0..shells.length)
      JGeometry shell = JGeometry.createLinearPolygon(coordsP, 2, srid);
      // let the database bring the polygon to the current format
      JGeometry out_geom = null;


      // The extent and tolerance reach the procedure as literal SQL; only the geometry is bound.
      String dimInfo = "MDSYS.SDO_DIM_ARRAY(" + 
                        "MDSYS.SDO_DIM_ELEMENT('X', -180, 180, 0.000000001), " + 
                        "MDSYS.SDO_DIM_ELEMENT('Y', -90, 90, 0.000000001))";
      try
      {


          // Uses the static connection, so setOracleConnection must be called before any polygon
          // record is read. Points and polylines need no connection. A SQLException comes back as
          // an IOException.
          CallableStatement cstmt = m_conn.prepareCall("{ ? = call MDSYS.SDO_MIGRATE.TO_CURRENT(?, " + dimInfo + ")}");
          cstmt.registerOutParameter(1, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
          cstmt.setObject(2, JGeometry.store(shell, m_conn));
          cstmt.execute();
          out_geom = JGeometry.load((STRUCT) cstmt.getObject(1));
          cstmt.close();

      }
      catch(SQLException e)
      {
        throw new IOException(e);
      }

      return out_geom;
    }
    else
    { // must be TYPE 3 - polyline 				
      // A single part becomes a plain line string. Zero parts or several parts go to the
      // multi-line string branch.
      if(nparts == 1)
      {// simple lines are easy.
        int pLen = (parts[1] - parts[0]);
        int coordLen = 2 * pLen;
        // 2 = x,y,
        coords = new double[coordLen];
        for(int j = 0 ; j < (pLen * 2) ; j++)
        {
          coords[j] = makeDoubleLittleEndian(arr, offset);
          offset += 8;
        }// end for(2*pLen)
        return JGeometry.createLinearLineString(coords, 2, srid);
      }
      else
      { // polylines can have multiple lines/rings to a record
        // **************************** AV_POLYLINE ***************************************
        shells = new JGeometry[nparts];
        for(int k = 0 ; k < nparts ; k++)
        {
          // *** PART LOOP
          int pLen = (parts[k + 1] - parts[k]);
          int coordLen = 2 * pLen;
          // 2 = x,y,
          coords = new double[coordLen];
          for(int j = 0 ; j < (pLen * 2) ; j++)
          {
            coords[j] = makeDoubleLittleEndian(arr, offset);
            offset += 8;
          }// end for(2*pLen)
          shells[k] = JGeometry.createLinearLineString(coords, 2, srid);
        }// end for(numParts)
        // now that we have a JGeometry representing each ring/part,
        // root it out to an array of double arrays
        double[][] coordsP = new double[shells.length][];
        for(int i = 0 ; i < shells.length ; i++)
        {
          coordsP[i] = shells[i].getOrdinatesArray();
        }// end for(0..shells.length)
        return JGeometry.createLinearMultiLineString(coordsP, 2, srid);
      }// end else() // more than one polyline
    }// end else() // TYPE 3 polyline
  }// end makePoly()

  /**
   Get a polyline or polygon with z
   */
  protected static JGeometry makePolyZ(byte[] arr, int type, int offset, int srid) throws IOException
  {
    // these are in the raw shp record
    int nparts = 0, npoints = 0;
    int[] parts = null;
    double[] coords = null;
    JGeometry[] shells = null;
    offset += 32;// skip stuff we don't use

    nparts = readCount(arr, offset, 4);
    // number of parts (lines/shells/paths)
    parts = new int[nparts + 1];
    // we need a more easily managed array
    offset += 4;
    npoints = readCount(arr, offset, 16);
    // total # of points
    offset += 4;
    parts[nparts] = npoints;
    // easiest way to handle the last part
    for(int k = 0 ; k < nparts ; k++)
    {
      // get each starting offset;
      parts[k] = makeIntLittleEndian(arr, offset);
      offset += 4;
    }// end for(numParts)
    checkParts(parts);
    // the Z values are kept in a single block for the entire record,
    // following all the x-y pairs and the z range
    int offsetZ = offset + (16 * npoints);

    // Skips the z range, which is two doubles.
    offsetZ += 16;// skip first two #s

    // and there is a block for M
    int offsetM = offsetZ + (8 * npoints) + 8;// + offsets for z and one for first entry
    // This reads the second value of the measure range, not the first measure. offsetM is offsetZ
    // plus the z values plus 8, and the range is two doubles. With one part of 4 points, offset is
    // 56, offsetZ becomes 136 and offsetM 176, inside the range at 168..184. If the block is
    // absent this reads NaN.
    double Mval = makeDoubleLittleEndian(arr , offsetM);

    if( (Double.isNaN(Mval)) || (Mval <= -1.e39))
    {
      // no measure
      if(type == AV_POLYGONZ)
      {
        // ******************** AV_POLYGON WITH Z w/o M *******************************
        shells = new JGeometry[nparts];
        for(int k = 0 ; k < nparts ; k++)
        {
          // *** POLYGON
          // *** PART LOOP
          int pLen = (parts[k + 1] - parts[k]);
          int coordLen = 3 * pLen;
          // 3 = x,y,z
          coords = new double[coordLen];
          // count starts at 1 and rises after each x or y read. When it reaches 3 the point's z is
          // written at ++j, so j runs x, y, z per point: j=0 x, j=1 y, j=2 z, then the loop moves
          // on to j=3.
          for(int j = 0,count=1 ; j < (pLen * 3) ; j++)
          {
            // x and y come from the x-y block, then z from the z block
            coords[j] = makeDoubleLittleEndian(arr, offset);
            offset += 8;
            if(++count == 3)
            {
              coords[++j] = makeDoubleLittleEndian(arr, offsetZ);
              offsetZ += 8;
              count = 1;
            }// end if() // second set of coords... is Z
          }// end for(3*pLen)
          shells[k] = JGeometry.createLinearLineString(coords, 3, srid);
        }// end for(numParts)
        // now that we have a JGeometry representing each ring/part,
        // root it out to an array of double arrays
        double[][] coordsP = new double[shells.length][];
        for(int i = 0 ; i < shells.length ; i++)
        {
          coordsP[i] = shells[i].getOrdinatesArray();
        }// end for(0..shells.length)
        JGeometry shell = JGeometry.createLinearPolygon(coordsP, 3, srid);
        // let the database bring the polygon to the current format
        JGeometry out_geom = null;


			      String dimInfo = "MDSYS.SDO_DIM_ARRAY(" + 
                         "MDSYS.SDO_DIM_ELEMENT('X', -180, 180, 0.000000001), " + 
                         "MDSYS.SDO_DIM_ELEMENT('Y', -90, 90, 0.000000001), " + 
                         "MDSYS.SDO_DIM_ELEMENT('Z', 0, 1000000, 0.000000001))";
	      try
	      {


            CallableStatement cstmt = m_conn.prepareCall("{ ? = call MDSYS.SDO_MIGRATE.TO_CURRENT(?, " + dimInfo + ")}");
            cstmt.registerOutParameter(1, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
            cstmt.setObject(2, JGeometry.store(shell, m_conn));
            cstmt.execute();
            out_geom = JGeometry.load((STRUCT) cstmt.getObject(1));
            cstmt.close();

	      }
	      catch(SQLException e)
	      {
	        throw new IOException(e);
	      }
	      return out_geom;
      }
      else
      { // ***************************** TYPE 3 - polyline WITH Z
        if(nparts == 1)
        {// simple lines are easy.
          int pLen = (parts[1] - parts[0]);
          int coordLen = 3 * pLen;
          // 3 = x,y,z
          coords = new double[coordLen];
          for(int j = 0,count=1 ; j < (pLen * 3) ; j++)
          {
            // x and y come from the x-y block, then z from the z block
            coords[j] = makeDoubleLittleEndian(arr, offset);
            offset += 8;
            if(++count == 3)
            {
              coords[++j] = makeDoubleLittleEndian(arr, offsetZ);
              offsetZ += 8;
              count = 1;
            }// end if() // second set of coords... is Z
          }// end for(3*pLen)
          return JGeometry.createLinearLineString(coords, 3, srid);
        }
        else
        { // polylines can have multiple lines/rings to a record
          // **************************** AV_POLYLINE ***************************************
          shells = new JGeometry[nparts];
          for(int k = 0 ; k < nparts ; k++)
          {
            // *** PART LOOP
            int pLen = (parts[k + 1] - parts[k]);
            int coordLen = 3 * pLen;
            // 3 = x,y,z
            coords = new double[coordLen];
            for(int j = 0,count=1 ; j < (pLen * 3) ; j++)
            {
              // x and y come from the x-y block, then z from the z block
              coords[j] = makeDoubleLittleEndian(arr, offset);
              offset += 8;
              if(++count == 3)
              {
                coords[++j] = makeDoubleLittleEndian(arr, offsetZ);
                offsetZ += 8;
                count = 1;
              }// end if() // second set of coords... is Z	 
            }// end for(3*pLen)
            shells[k] = JGeometry.createLinearLineString(coords, 3, srid);
          }// end for(numParts)
          // now that we have a JGeometry representing each ring/part,
          // root it out to an array of double arrays
          double[][] coordsP = new double[shells.length][];
          for(int i = 0 ; i < shells.length ; i++)
          {
            coordsP[i] = shells[i].getOrdinatesArray();
          }// end for(0..shells.length)
          return JGeometry.createLinearMultiLineString(coordsP, 3, srid);
        }// end else() // more than one polyline
      }// end else() // TYPE 3 polyline WITH Z
    }
    else
    { // must have measure
      // offset still points at the first x-y pair and offsetZ at the first z. No part loop has
      // advanced them yet.
      return makePolyZM(arr, type, offset, srid, parts,
              nparts, npoints, offsetZ, offsetM);
    }// end else()
  }// end makePolyZ()

  /**
   Get a polyline or polygon with z and measure
   */
  protected static JGeometry makePolyZM(byte[] arr, int type, int offset, int srid,
          int[] parts, int nparts, int npoints, int offsetZ, int offsetM) throws IOException
  {
    double[] coords = null;
    // the measure values start one entry past the given offset
    offsetM += 8;

    if(type == AV_POLYGONZ)
    {
      // ******************** AV_POLYGON WITH Z and M *******************************
      JGeometry[] shells = new JGeometry[nparts];
      for(int k = 0 ; k < nparts ; k++)
      {
        // *** POLYGON
        // *** PART LOOP
        int pLen = (parts[k + 1] - parts[k]);
        int coordLen = 4 * pLen;
        // 4 = x,y,z,m
        coords = new double[coordLen];
        // Same pattern with four ordinates. After x and y, z goes to ++j and m to the next ++j.
        for(int j = 0,count=1 ; j < (pLen * 4) ; j++)
        {
          // x and y come from the x-y block, then z and m from their blocks
          coords[j] = makeDoubleLittleEndian(arr, offset);
          offset += 8;
          if(++count == 3)
          {
            coords[++j] = makeDoubleLittleEndian(arr, offsetZ);
            offsetZ += 8;
            coords[++j] = makeDoubleLittleEndian(arr, offsetM);
            if(coords[j] <= -1.e39)
            {
              // convert removed vertex values to NaNs, so we can exclude the pts for loading
              coords[j] = Double.NaN;
            }
            offsetM += 8;
            count = 1;
          }// end if() // z and m follow x,y
        }// end for(4*pLen)
        // Dimension 3 plus a measure: four ordinates per point.
        shells[k] = JGeometry.createLRSLinearLineString(coords, 3, srid);
      }// end for(numParts)
      // now that we have a JGeometry representing each ring/part,
      // root it out to an array of double arrays
      double[][] coordsP = new double[shells.length][];
      for(int i = 0 ; i < shells.length ; i++)
      {
        coordsP[i] = shells[i].getOrdinatesArray();
      }// end for(0..shells.length)
      JGeometry shell = JGeometry.createLRSLinearPolygon(coordsP, 3, srid);
      // let the database bring the polygon to the current format


      JGeometry out_geom = null;


      String dimInfo = "MDSYS.SDO_DIM_ARRAY(" + 
                        "MDSYS.SDO_DIM_ELEMENT('X', -180, 180, 0.000000001), " + 
                        "MDSYS.SDO_DIM_ELEMENT('Y', -90, 90, 0.000000001), " + 
                        "MDSYS.SDO_DIM_ELEMENT('Z', 0, 1000000, 0.000000001), " + 
                        "MDSYS.SDO_DIM_ELEMENT('M', 0, 1000000, 0.000000001)) ";

      try
      {


          CallableStatement cstmt = m_conn.prepareCall("{ ? = call MDSYS.SDO_MIGRATE.TO_CURRENT(?, " + dimInfo + ")}");
          cstmt.registerOutParameter(1, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
          cstmt.setObject(2, JGeometry.store(shell, m_conn));
          cstmt.execute();
          out_geom = JGeometry.load((STRUCT) cstmt.getObject(1));
          cstmt.close();


      }
      catch(SQLException e)
      {
        throw new IOException(e);
      }


      return out_geom;
    }
    else
    { // ***************************** TYPE 3 - polyline WITH Z AND measure
      if(nparts == 1)
      {
       // simple lines are easy.
        int pLen = (parts[1] - parts[0]);
        int coordLen = 4 * pLen;
        // 4 = x,y,z,m
        coords = new double[coordLen];
        for(int j = 0,count=1 ; j < (pLen * 4) ; j++)
        {
          // x and y come from the x-y block, then z and m from their blocks
          coords[j] = makeDoubleLittleEndian(arr, offset);
          offset += 8;
          if(++count == 3)
          {
            coords[++j] = makeDoubleLittleEndian(arr, offsetZ);
            offsetZ += 8;
            coords[++j] = makeDoubleLittleEndian(arr, offsetM);
            if(coords[j] <= -1.e39)
            {
              // convert removed vertex values to NaNs, so we can exclude the pts for loading
              coords[j] = Double.NaN;
            }
            offsetM += 8;
            count = 1;
          }// end main if() // z and m follow x,y
        }// end for(4*pLen)
        return JGeometry.createLRSLinearLineString(coords, 3, srid);
      }
      else
      { // polylines can have multiple lines/rings to a record
        // **************************** AV_POLYLINE ***************************************
        JGeometry[] shells = new JGeometry[nparts];
        for(int k = 0 ; k < nparts ; k++)
        {
          // *** PART LOOP
          int pLen = (parts[k + 1] - parts[k]);
          int coordLen = 4 * pLen;
          // 4 = x,y,z,m
          coords = new double[coordLen];
          for(int j = 0,count=1 ; j < (pLen * 4) ; j++)
          {
            // x and y come from the x-y block, then z and m from their blocks
            coords[j] = makeDoubleLittleEndian(arr, offset);
            offset += 8;
            if(++count == 3)
            {
              coords[++j] = makeDoubleLittleEndian(arr, offsetZ);
              offsetZ += 8;
              coords[++j] = makeDoubleLittleEndian(arr, offsetM);
              if(coords[j] <= -1.e39)
              {
                // convert removed vertex values to NaNs, so we can exclude the pts for loading
                coords[j] = Double.NaN;
              }
              offsetM += 8;
              count = 1;
            }// end if() // z and m follow x,y
          }// end for(4*pLen)
          shells[k] = JGeometry.createLRSLinearLineString(coords, 3, srid);
        }// end for(numParts)
        // now that we have a JGeometry representing each ring/part,
        // root it out to an array of double arrays
        double[][] coordsP = new double[shells.length][];
        for(int i = 0 ; i < shells.length ; i++)
        {
          coordsP[i] = shells[i].getOrdinatesArray();
        }// end for(0..shells.length)
        return JGeometry.createLRSLinearMultiLineString(coordsP, 3, srid);
      }// end else() // more than one polyline
    }// end else() // TYPE 3 polyline WITH Z
  }// end makePolyZM()

  /**
   Get a polyline or polygon with a measure
   */
  protected static JGeometry makePolyM(byte[] arr, int type, int offset, int srid) throws IOException
  {
    // these are in the raw shp record
    int nparts = 0, npoints = 0;
    int[] parts = null;
    double[] coords = null;
    JGeometry[] shells = null;
    offset += 32;// skip stuff we don't use

    nparts = readCount(arr, offset, 4);
    // number of parts (lines/shells/paths)
    parts = new int[nparts + 1];
    // we need a more easily managed array
    offset += 4;
    npoints = readCount(arr, offset, 16);
    // total # of points
    offset += 4;
    parts[nparts] = npoints;
    // easiest way to handle the last part
    for(int k = 0 ; k < nparts ; k++)
    {
      // get each starting offset;
      parts[k] = makeIntLittleEndian(arr, offset);
      offset += 4;
    }// end for(numParts)
    checkParts(parts);
    // the measures are kept in a single block for the entire record,
    // following all the x-y pairs and the measure range
    int offsetM = offset + (16 * npoints) + 16;// + offsets
    if(type == AV_POLYGONM)
    {
      // ******************** AV_POLYGON *******************************
      shells = new JGeometry[nparts];
      for(int k = 0 ; k < nparts ; k++)
      {
        // *** POLYGON
        // *** PART LOOP
        int pLen = (parts[k + 1] - parts[k]);
        int coordLen = 3 * pLen;// 3 = x,y,m

        coords = new double[coordLen];
        for(int j = 0,count=1 ; j < (pLen * 3) ; j++)
        {
          // x and y come from the x-y block, then m from the measure block
          coords[j] = makeDoubleLittleEndian(arr, offset);
          offset += 8;
          if(++count == 3)
          {
            coords[++j] = makeDoubleLittleEndian(arr, offsetM);
            if(coords[j] <= -1.e39)
            {
              // convert removed vertex values to NaNs, so we can exclude the pts for loading
              coords[j] = Double.NaN;
            }
            offsetM += 8;
            count = 1;
          }// end if() // third coord... is M
        }// end for(3*pLen)
        // Dimension 2 plus a measure: three ordinates per point.
        shells[k] = JGeometry.createLRSLinearLineString(coords, 2, srid);
      }// end for(numParts)
      // now that we have a JGeometry representing each ring/part,
      // root it out to an array of double arrays
      double[][] coordsP = new double[shells.length][];
      for(int i = 0 ; i < shells.length ; i++)
      {
        coordsP[i] = shells[i].getOrdinatesArray();
      }// end for(0..shells.length)
      JGeometry shell = JGeometry.createLRSLinearPolygon(coordsP, 2, srid);
      // let the database bring the polygon to the current format
      JGeometry out_geom = null;


      String dimInfo = "MDSYS.SDO_DIM_ARRAY(" + 
                        "MDSYS.SDO_DIM_ELEMENT('X', -180, 180, 0.000000001), " + 
                        "MDSYS.SDO_DIM_ELEMENT('Y', -90, 90, 0.000000001), " + 
                        "MDSYS.SDO_DIM_ELEMENT('M', 0, 1000000, 0.000000001))";

      try
      {


          CallableStatement cstmt = m_conn.prepareCall("{ ? = call MDSYS.SDO_MIGRATE.TO_CURRENT(?, " + dimInfo + ")}");
          cstmt.registerOutParameter(1, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
          cstmt.setObject(2, JGeometry.store(shell, m_conn));
          cstmt.execute();
          out_geom = JGeometry.load((STRUCT) cstmt.getObject(1));
          cstmt.close();


      }
      catch(SQLException e)
      {
          throw new IOException(e);
      }


      return out_geom;
    }
    else
    { // must be TYPE 3 - polyline
      if(nparts == 1)
      {// simple lines are easy.
        int pLen = (parts[1] - parts[0]);
        int coordLen = 3 * pLen;
        // 3 = x,y,m
        coords = new double[coordLen];
        for(int j = 0,count=1 ; j < (pLen * 3) ; j++)
        {
          // x and y come from the x-y block, then m from the measure block
          coords[j] = makeDoubleLittleEndian(arr, offset);
          offset += 8;
          if(++count == 3)
          {
            coords[++j] = makeDoubleLittleEndian(arr, offsetM);
            if(coords[j] <= -1.e39)
            {
              // convert removed vertex values to NaNs, so we can exclude the pts for loading
              coords[j] = Double.NaN;
            }
            offsetM += 8;
            count = 1;
          }// end if() // third coord... is M
        }// end for(3*pLen)
        return JGeometry.createLRSLinearLineString(coords, 2, srid);
      }
      else
      { // polylines can have multiple lines/rings to a record
        // **************************** AV_POLYLINE ***************************************
        shells = new JGeometry[nparts];
        for(int k = 0 ; k < nparts ; k++)
        {
          // *** PART LOOP
          int pLen = (parts[k + 1] - parts[k]);
          int coordLen = 3 * pLen;
          // 3 = x,y,m
          coords = new double[coordLen];
          for(int j = 0,count=1 ; j < (pLen * 3) ; j++)
          {
            // x and y come from the x-y block, then m from the measure block
            coords[j] = makeDoubleLittleEndian(arr, offset);
            offset += 8;
            if(++count == 3)
            {
              coords[++j] = makeDoubleLittleEndian(arr, offsetM);
              if(coords[j] <= -1.e39)
              {
                // convert removed vertex values to NaNs, so we can exclude the pts for loading
                coords[j] = Double.NaN;
              }
              offsetM += 8;
              count = 1;
            }// end if() // third coord... is M
          }// end for(3*pLen)
          shells[k] = JGeometry.createLRSLinearLineString(coords, 2, srid);
        }// end for(numParts)
        // now that we have a JGeometry representing each ring/part,
        // root it out to an array of double arrays
        double[][] coordsP = new double[shells.length][];
        for(int i = 0 ; i < shells.length ; i++)
        {
          coordsP[i] = shells[i].getOrdinatesArray();
        }// end for(0..shells.length)
        return JGeometry.createLRSLinearMultiLineString(coordsP , 2, srid);
      }// end else() // more than one polyline
    }// end else() // TYPE 3 polyline
  }// end makePolyM()

  /**
   Read a count at the given offset; each counted item takes itemSize bytes,
   so the count cannot exceed what the rest of the record holds
   */
  private static int readCount(byte[] arr, int offset, int itemSize) throws IOException
  {
    // The bound counts every byte left after offset, including other blocks. It rejects negative
    // and oversized counts before any array is sized from them. With a 100 byte record, a count at
    // offset 48 and 16 byte items, at most (100-48)/16 = 3 are accepted.
    int n = makeIntLittleEndian(arr, offset);
    if(n < 0 || n > (arr.length - offset) / itemSize)
    {
      throw new IOException("Invalid count in shape record: " + n);
    }
    return n;
  }

  /**
   Part start indices must be non-negative and non-decreasing up to the point count
   */
  private static void checkParts(int[] parts) throws IOException
  {
    // prev starts at 0, so a negative first index fails. Equal neighbours pass and give
    // zero-length parts. The array includes the point-count sentinel, so no start can exceed it.
    int prev = 0;
    for(int k = 0 ; k < parts.length ; k++)
    {
      if(parts[k] < prev)
      {
        throw new IOException("Invalid part index in shape record: " + parts[k]);
      }
      prev = parts[k];
    }
  }

  // ********************************************************************
  public static void swapBytes(byte[] arr, int offset, int len)
  {
    // Reverses len bytes in place; for an odd len the middle byte stays put. Bytes 01 02 03 04
    // become 04 03 02 01.
    int halflen = len / 2;
    byte tmp;
    for(int c = 0 ; c < halflen ; c++)
    {
      tmp = arr[offset + c];
      arr[offset + c] = arr[offset + (len - 1) - c];
      arr[offset + (len - 1) - c] = tmp;
    }// end for(0..len/2)
  }// end swapBytes()

  /**
   Conversion from byte to int.
   */
  protected static int makeIntBigEndian(byte[] bytes, int off)
  {
    // The masks drop the sign extension of each byte. Without them, a byte 0xFF would become -1
    // and set all 32 bits. Bytes 00 00 01 00 give 256.
    return ((bytes[off + 0] << 24) & 0xFF000000) |
            ((bytes[off + 1] << 16) & 0x00FF0000) |
            ((bytes[off + 2] << 8) & 0x0000FF00) |
            ((bytes[off + 3] << 0) & 0x000000FF);
  }

  /**
   * Same as above with the byte order reversed: bytes 00 01 00 00 give 256.
   */
  protected static int makeIntLittleEndian(byte[] bytes, int off)
  {
    return ((bytes[off + 3] << 24) & 0xFF000000) |
            ((bytes[off + 2] << 16) & 0x00FF0000) |
            ((bytes[off + 1] << 8) & 0x0000FF00) |
            ((bytes[off + 0] << 0) & 0x000000FF);
  }

  // ********************************************************************
  // Conversion from byte to double
  protected static double makeDoubleBigEndian(byte[] bytes, int off)
  {
    // Each byte is cast to long before shifting. An int shift by 56 would wrap to a shift by 24.
    return Double.longBitsToDouble(
            ((((long)bytes[off + 0] << 56) & 0xFF00000000000000L) |
            (((long)bytes[off + 1] << 48) & 0x00FF000000000000L) |
            (((long)bytes[off + 2] << 40) & 0x0000FF0000000000L) |
            (((long)bytes[off + 3] << 32) & 0x000000FF00000000L) |
            (((long)bytes[off + 4] << 24) & 0x00000000FF000000L) |
            (((long)bytes[off + 5] << 16) & 0x0000000000FF0000L) |
            (((long)bytes[off + 6] << 8) & 0x000000000000FF00L) |
            (((long)bytes[off + 7] << 0) & 0x00000000000000FFL)));
  }

  // ********************************************************************
  // Conversion from byte to double; reads past the end give NaN
  protected static double makeDoubleLittleEndian(byte[] bytes, int off)
  {
    // Any read that runs past the end of the array, or starts before it, returns NaN instead of
    // throwing. Callers rely on this: a Z record with no measure block reads NaN there and is
    // built without measures.
    try
    {
      return Double.longBitsToDouble(
              ((((long)bytes[off + 7] << 56) & 0xFF00000000000000L) |
              (((long)bytes[off + 6] << 48) & 0x00FF000000000000L) |
              (((long)bytes[off + 5] << 40) & 0x0000FF0000000000L) |
              (((long)bytes[off + 4] << 32) & 0x000000FF00000000L) |
              (((long)bytes[off + 3] << 24) & 0x00000000FF000000L) |
              (((long)bytes[off + 2] << 16) & 0x0000000000FF0000L) |
              (((long)bytes[off + 1] << 8) & 0x000000000000FF00L) |
              (((long)bytes[off + 0] << 0) & 0x00000000000000FFL)));
    }
    catch(java.lang.ArrayIndexOutOfBoundsException ae)
    {
      return Double.NaN;
    }
  }// end makeDoubleLittleEndian()

  // *****************************************************************************
  // Methods for randomly accessing records
  //
  /**
   Construct a new ShapefileReaderJGeom and open the given shapefile
   */
  public ShapefileReaderJGeom(String shapefileName) throws IOException
  {
    nRecords = 0;
    zMax = 0.0;
    zMin = 0.0;
    measureMax = 0.0;
    measureMin = 0.0;
    idxFIS = null;
    mainFIS = null;
    namePrefix = null;
    // 512 bytes must hold a whole file header, since both headers are read into recBuffer.
    // partBufferLen is 512/8 + 1 = 65, so partBuffer holds 130 doubles.
    bufferLen = 512;
    recBuffer = new byte[bufferLen];
    partBufferLen = (bufferLen / 8) + 1;
    partBuffer = new double[partBufferLen * 2];
    mainFileHdr = new ShapefileHdr();
    idxFileHdr = new ShapefileHdr();
    cnt = 0;
    // try to open the file given
    openShapefile(shapefileName);
  }// end CONSTRUCTOR

  /**
   Open the shapefile with the given name, with or without the .shp extension,
   together with its .shx index file
   */
  protected void openShapefile(String fileName) throws IOException
  {
    String fname = null;
    String iname = null;
    namePrefix = new String(fileName);
    // ".shp" is matched anywhere in the name and is case-sensitive. "roads" and "roads.shp" both
    // give the prefix "roads", while "roads.SHP" opens "roads.SHP.shp".
    if(fileName.lastIndexOf(".shp") < 0)
    {
      // shp is not included in the name
      fname = new String(fileName + ".shp");
      namePrefix = new String(fileName);
    }
    else
    {
      // name of the shape file, which contains the set of shapes; with .shp
      fname = new String(fileName);
      // strip off the .shp
      namePrefix = new String(fileName.substring(0 , fileName.lastIndexOf(".shp")));
    }
    // name of the index file: like shape file, but with .shx
    iname = new String(fname.substring(0,fname.lastIndexOf(".shp")) + ".shx");
    // try to open it
    mainFIS = new RandomAccessFile(fname, "r");
    // read the main file header info
    mainFIS.read(recBuffer, 0, ShapefileHdr.size);
    mainFileHdr.fromBuffer(recBuffer);
    // now open up the index file
    idxFIS = new RandomAccessFile(iname, "r");
    // read the index header info
    idxFIS.read(recBuffer, 0, ShapefileHdr.size);
    // Both headers pass through recBuffer, so the main header must be parsed before the index
    // header overwrites it.
    idxFileHdr.fromBuffer(recBuffer);
    // the type of the shapes and the record count
    type = mainFileHdr.shapeType;
    // fileLength counts 16-bit words. Doubling gives bytes; take away the 100 byte header and
    // divide by 8 bytes per index entry. A fileLength of 70 gives (140 - 100) / 8 = 5 records.
    nRecords = (((idxFileHdr.fileLength * 2) - ShapefileHdr.size) / 8);
    zMax = mainFileHdr.Zmax;
    zMin = mainFileHdr.Zmin;
    measureMax = mainFileHdr.Mmax;
    measureMin = mainFileHdr.Mmin;
  }// end openShapefile()

  /**
   Close the shapefile
   */
  public void closeShapefile() throws IOException
  {
    if(mainFIS != null)
    {
      mainFIS.close();
    }// end if() // close main

    if(idxFIS != null)
    {
      idxFIS.close();
    }// end if() // close index
  }// end closeShapefile()

  /**
   Read the raw bytes of record n, including its 8 byte record header
   */
  public byte[] getGeometryBytes(int n) throws IOException
  {
    IndexRecord idx = new IndexRecord();
    boolean indexRead = mainRecordOffset(n, idx);
    int offset = idx.offset;
    // The long cast stops contentLen + 8 from overflowing when contentLen is near
    // Integer.MAX_VALUE. An entry whose record would run past the end of the main file is
    // rejected.
    if(!indexRead || offset < 0 || idx.contentLen < 0 ||
       (long)idx.contentLen + 8 > mainFIS.length() - offset)
    {
      throw new IOException("Invalid index entry for record " + n);
    }
    // get the size of the element, plus an 8 byte rec header
    int size = idx.contentLen + 8;
    // The size includes the record header, so the result can go straight to getGeometry(byte[],
    // int).
    byte[] recRet = new byte[size];
    // should be on the start of the record now
    mainFIS.seek(offset);
    // Both file handles are repositioned on every call, so calls on one instance must not
    // interleave.
    mainFIS.read(recRet, 0, size);
    return recRet;
  }// end getGeometryBytes()

  /**
   * Returns the byte offset at which the index entry of
   * a particular record can be found: past the 100 byte header,
   * 8 bytes per entry. Indices are zero-based.
   */
  protected long idxRecordOffset(int indx)
  {
    // Record 0's entry is at byte 100 and record 3's at 124. indx * 8 is computed as an int before
    // widening.
    return ShapefileHdr.size + (indx * 8);
  }

  /**
   Set the offset and length attributes of the IndexRecord reference so that
   a read of the main file at the given position can be performed; data is read
   into the attributes of the passed IndexRecord reference
   @param index the index record whose main entry corresponds to the main record being read
   @return true if read was successful
   */
  protected boolean mainRecordOffset(int index, IndexRecord irec)
  {
    // first, try to seek up into the index structure

    try
    {
      // A negative index makes seek throw, which is printed and returns false.
      idxFIS.seek(idxRecordOffset(index));
    }
    catch(IOException ioe)
    {
      System.err.println("Error: " + ioe);
      return false;
    }// end catch()

    // then, try to get the offset of the data;
    // it is stored big-endian in 16-bit words

    try
    {
      // readInt is big-endian, as the index stores it. A stored 50 means byte 100, right after the
      // header.
      irec.offset = (idxFIS.readInt() * 2);
    }
    catch(IOException ioe)
    {
      System.err.println("Error: " + ioe);
      return false;
    }// end catch()

    // finally, get the length of the geometry itself,
    // also big-endian in 16-bit words

    try
    {
      irec.contentLen = (idxFIS.readInt() * 2);
    }
    catch(IOException ioe)
    {
      System.err.println("Error: " + ioe);
      return false;
    }// end catch()
    // irec is fully set only when true is returned. A false return can leave offset set and
    // contentLen unchanged.
    return true;
  }// end mainRecordOffset()

  // GETTERS
  /**
   Convenience function to return the number of records in the file
   */
  public int numRecords()
  {
    return nRecords;
  }// end numRecords()

  /**
   Get the type of shape this file is
   */
  public int getShpFileType()
  {
    return type;
  }// end getShpFileType()

  /**
   Convenience function to get shapefile max measure, if it exists
   */
  public double getMaxMeasure()
  {
    return measureMax;
  }

  /**
   Convenience function to get shapefile min measure, if it exists
   */
  public double getMinMeasure()
  {
    return measureMin;
  }

  /**
   Convenience function to get shapefile max Z, if it exists
   */
  public double getMaxZ()
  {
    return zMax;
  }

  /**
   Convenience function to get shapefile min Z, if it exists
   */
  public double getMinZ()
  {
    return zMin;
  }
}// end ShapefileReaderJGeom
