/*
 * Stand-in for the database vendor's geometry class, which can't be had here. A geometry holds a
 * gtype in the form DL0T (D dimensions, L the position of the measure or 0, T the type), an SRID,
 * an optional point, element-info triplets (offset of the first ordinate from 1, etype,
 * interpretation) and the ordinates. It is stored as an oracle.sql.STRUCT of those five
 * attributes.
 */
package oracle.spatial.geometry;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.STRUCT;

public class JGeometry
{
   protected int m_gtype;

   protected int m_srid;

   protected double[] m_point;

   protected int[] m_elemInfo;

   protected double[] m_ordinates;

   public JGeometry(int gtype, int srid, double[] point, int[] elemInfo, double[] ordinates)
   {
      m_gtype = gtype;
      m_srid = srid;
      m_point = point;
      m_elemInfo = elemInfo;
      m_ordinates = ordinates;
   }

   public static JGeometry createPoint(double[] coords, int dim, int srid)
   {
      return new JGeometry(dim * 1000 + 1, srid, coords.clone(), null, null);
   }

   /** dim leaves out the measure, which follows the other ordinates. */
   public static JGeometry createLRSPoint(double[] coords, int dim, int srid)
   {
      return new JGeometry((dim + 1) * 1100 + 1, srid, null, new int[] { 1, 1, 1 }, coords.clone());
   }

   public static JGeometry createMultiPoint(Object[] coords, int dim, int srid)
   {
      double[] ordinates = new double[coords.length * dim];
      for (int i = 0; i < coords.length; i++)
      {
         System.arraycopy((double[]) coords[i], 0, ordinates, i * dim, dim);
      }
      return new JGeometry(dim * 1000 + 5, srid, null, new int[] { 1, 1, coords.length }, ordinates);
   }

   public static JGeometry createLinearLineString(double[] coords, int dim, int srid)
   {
      return linear(new Object[] { coords }, dim * 1000 + 2, 2, 2, srid);
   }

   public static JGeometry createLinearPolygon(Object[] coords, int dim, int srid)
   {
      return linear(coords, dim * 1000 + 3, 1003, 2003, srid);
   }

   public static JGeometry createLinearMultiLineString(Object[] coords, int dim, int srid)
   {
      return linear(coords, dim * 1000 + 6, 2, 2, srid);
   }

   public static JGeometry createLRSLinearLineString(double[] coords, int dim, int srid)
   {
      return linear(new Object[] { coords }, (dim + 1) * 1100 + 2, 2, 2, srid);
   }

   public static JGeometry createLRSLinearPolygon(Object[] coords, int dim, int srid)
   {
      return linear(coords, (dim + 1) * 1100 + 3, 1003, 2003, srid);
   }

   public static JGeometry createLRSLinearMultiLineString(Object[] coords, int dim, int srid)
   {
      return linear(coords, (dim + 1) * 1100 + 6, 2, 2, srid);
   }

   /**
    * One element of straight segments for each part: the first gets firstEtype, the others
    * otherEtype.
    */
   protected static JGeometry linear(Object[] parts, int gtype, int firstEtype, int otherEtype, int srid)
   {
      int[] elemInfo = new int[parts.length * 3];
      int length = 0;
      for (int i = 0; i < parts.length; i++)
      {
         elemInfo[i * 3] = length + 1;
         elemInfo[i * 3 + 1] = (i == 0) ? firstEtype : otherEtype;
         elemInfo[i * 3 + 2] = 1;
         length += ((double[]) parts[i]).length;
      }
      double[] ordinates = new double[length];
      for (int i = 0; i < parts.length; i++)
      {
         double[] part = (double[]) parts[i];
         System.arraycopy(part, 0, ordinates, elemInfo[i * 3] - 1, part.length);
      }
      return new JGeometry(gtype, srid, null, elemInfo, ordinates);
   }

   public int getGType()
   {
      return m_gtype;
   }

   /** The ordinates of each point, measure included. */
   public int getDimensions()
   {
      return m_gtype / 1000;
   }

   public double[] getPoint()
   {
      return m_point;
   }

   public int[] getElemInfo()
   {
      return m_elemInfo;
   }

   public double[] getOrdinatesArray()
   {
      return m_ordinates;
   }

   public int getNumPoints()
   {
      if (m_ordinates == null)
      {
         return (m_point == null) ? 0 : 1;
      }
      return m_ordinates.length / getDimensions();
   }

   /** A null geometry is stored as null. */
   public static STRUCT store(JGeometry geom, Connection conn) throws SQLException
   {
      if (geom == null)
      {
         return null;
      }
      // conn goes unused in this stub, while the vendor store builds the STRUCT through the
      // connection's type descriptor.
      return new STRUCT("MDSYS.SDO_GEOMETRY", new Object[] { geom.m_gtype, geom.m_srid, geom.m_point,
         geom.m_elemInfo, geom.m_ordinates });
   }

   public static JGeometry load(STRUCT struct) throws SQLException
   {
      if (struct == null)
      {
         return null;
      }
      Object[] attributes = struct.getAttributes();
      return new JGeometry((Integer) attributes[0], (Integer) attributes[1], (double[]) attributes[2],
         (int[]) attributes[3], (double[]) attributes[4]);
   }
}
