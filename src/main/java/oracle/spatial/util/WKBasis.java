package oracle.spatial.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

/**
 * The part that the inexact geometry formats (WKB, WKT) share: converting between a geometry and
 * its stored form, and the order in which a geometry is read and written. Every geometry is a
 * byte order, a label, then a body:
 * a point (1) is an uncounted list, x y;
 * a linestring (2) and a circular string (1000001) are a counted list of points;
 * a polygon (3) is a counted list of rings, each ring a counted list of points;
 * every other kind is a counted list of member geometries, each with its own byte order and a
 * label given the parent's label.
 * The subclasses say how each of these is encoded. Only X and Y are read and written.
 */
public abstract class WKBasis {
   /**
    * Every geometry written uses this order, members included. Reading follows the order each
    * geometry declares.
    */
   protected ByteOrder m_defaultByteOrder;

   public WKBasis(ByteOrder defaultByteOrder) {
      m_defaultByteOrder = defaultByteOrder;
   }

   /**
    * Big-endian, the order that WKT's reader gives.
    */
   public WKBasis() {
      this(ByteOrder.BIG_ENDIAN);
   }

   /**
    * A geometry as it is read or written: the x,y pairs of a point, linestring or circular
    * string, the rings (double[]) of a polygon, or the member geometries of any other kind.
    */
   protected static class Geometry {
      protected int label;
      /**
       * Interleaved pairs: point k is xy[2k], xy[2k+1]. A point has exactly two entries.
       */
      protected double[] xy;
      /**
       * Raw Vector: label 3 holds double[] rings and other multi kinds hold Geometry members, so
       * every reader casts by label.
       */
      protected Vector parts = new Vector();

      protected Geometry(int label) {
         this.label = label;
      }
   }

   protected abstract WKInputStream getWKInputStream(byte[] bb);

   protected abstract void writeByteOrder(DataOutputStream os)
         throws GeometryExceptionWithContext;

   protected abstract void writeLabel(DataOutputStream os, int label,
         int parentLabel, ByteOrder order) throws GeometryExceptionWithContext;

   protected abstract void writeDouble(ByteOrder order, DataOutputStream os, double v)
         throws GeometryExceptionWithContext;

   protected abstract void writeByte(DataOutputStream os, int b)
         throws GeometryExceptionWithContext;

   protected abstract void writeBeginningOfList(ByteOrder order, DataOutputStream os,
         int numPoints) throws GeometryExceptionWithContext;

   protected abstract void writeBeginningOfList(DataOutputStream os)
         throws GeometryExceptionWithContext;

   protected abstract void writeEndOfList(DataOutputStream os)
         throws GeometryExceptionWithContext;

   protected abstract void writeXYSeparator(DataOutputStream os)
         throws GeometryExceptionWithContext;

   protected abstract void writeCoordPairSeparator(DataOutputStream os)
         throws GeometryExceptionWithContext;

   protected abstract void writeGeometrySeparator(DataOutputStream os)
         throws GeometryExceptionWithContext;

   public STRUCT toSTRUCT(byte[] bytes, Connection conn)
         throws SQLException, GeometryExceptionWithContext {
      // Parent label 0 marks a top-level geometry.
      return JGeometry.store(toJGeometry(read(getWKInputStream(bytes), 0)), conn);
   }

   public byte[] fromSTRUCT(STRUCT stru)
         throws SQLException, GeometryExceptionWithContext {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // DataOutputStream adds no buffer over the ByteArrayOutputStream, so toByteArray sees every
      // byte without a flush.
      write(new DataOutputStream(bos), fromJGeometry(JGeometry.load(stru)), 0);
      return bos.toByteArray();
   }

   protected Geometry read(WKInputStream is, int parentLabel)
         throws GeometryExceptionWithContext {
      // The byte order is read for each geometry, so each member of a collection can have its own.
      ByteOrder order = is.readByteOrder();
      Geometry g = new Geometry(is.readLabel(order, parentLabel));
      if (g.label == 1) {
         // A point's list has no count: exactly one x and one y are read.
         is.readStartList();
         g.xy = new double[] { is.readDouble(order), is.readDouble(order) };
         is.readEndList();
      } else if (g.label == 2 || g.label == 1000001) {
         g.xy = readPoints(is, order);
      } else {
         // n may be 0, giving an empty geometry. Separators go between members only.
         int n = is.readStartList(order);
         for (int i = 0; i < n; i++) {
            if (i > 0) {
               is.readSeparator();
            }
            // Polygon rings are bare point lists with no byte order or label. Other members are
            // full geometries, read with this label as their parent.
            g.parts.add((g.label == 3) ? (Object) readPoints(is, order) : read(is, g.label));
         }
         is.readEndList();
      }
      return g;
   }

   protected double[] readPoints(WKInputStream is, ByteOrder order) {
      // n points fill 2n doubles. A negative count makes the allocation throw.
      double[] xy = new double[2 * is.readStartList(order)];
      for (int i = 0; i < xy.length; i += 2) {
         if (i > 0) {
            is.readSeparator();
         }
         xy[i] = is.readDouble(order);
         xy[i + 1] = is.readDouble(order);
      }
      is.readEndList();
      return xy;
   }

   protected void write(DataOutputStream os, Geometry g, int parentLabel)
         throws GeometryExceptionWithContext {
      // This is always the default order, whatever order the input had. WKB read little-endian is
      // written big-endian by the default writer.
      ByteOrder order = m_defaultByteOrder;
      writeByteOrder(os);
      writeLabel(os, g.label, parentLabel, order);
      if (g.label == 1) {
         // There is no count for a point, mirroring the uncounted readStartList().
         writeBeginningOfList(os);
         writePoint(os, order, g.xy, 0);
         writeEndOfList(os);
      } else if (g.label == 2 || g.label == 1000001) {
         writePoints(os, order, g.xy);
      } else {
         // Polygon rings are counted and separated like members, with writeGeometrySeparator.
         writeBeginningOfList(order, os, g.parts.size());
         for (int i = 0; i < g.parts.size(); i++) {
            if (i > 0) {
               writeGeometrySeparator(os);
            }
            if (g.label == 3) {
               // Rings are written without byte order or label, mirroring read.
               writePoints(os, order, (double[]) g.parts.get(i));
            } else {
               write(os, (Geometry) g.parts.get(i), g.label);
            }
         }
         writeEndOfList(os);
      }
   }

   protected void writePoints(DataOutputStream os, ByteOrder order, double[] xy)
         throws GeometryExceptionWithContext {
      // This counts points, not doubles: 8 doubles give 4.
      writeBeginningOfList(order, os, xy.length / 2);
      for (int i = 0; i < xy.length; i += 2) {
         if (i > 0) {
            writeCoordPairSeparator(os);
         }
         writePoint(os, order, xy, i);
      }
      writeEndOfList(os);
   }

   /**
    * i must be even and below xy.length - 1. Only xy[i] and xy[i + 1] are written.
    */
   protected void writePoint(DataOutputStream os, ByteOrder order, double[] xy, int i)
         throws GeometryExceptionWithContext {
      writeDouble(order, os, xy[i]);
      writeXYSeparator(os);
      writeDouble(order, os, xy[i + 1]);
   }

   /**
    * The stored form: a point is kept in the point field; everything else becomes element
    * triplets and ordinates, with the type digit of its gtype taken from its label.
    */
   protected JGeometry toJGeometry(Geometry g) {
      if (g.label == 1) {
         // Dimension 2 and SRID 0; the elem info and ordinates stay empty, so the tests see gtype
         // 2001.
         return JGeometry.createPoint(g.xy, 2, 0);
      }
      List<Integer> info = new ArrayList<Integer>();
      List<Double> ords = new ArrayList<Double>();
      // Elements are appended in order, so each triplet's offset points past the ordinates already
      // added.
      addElements(g, info, ords);
      int type;
      // The label sets the last gtype digit: label 4 gives 2005 and label 7 gives 2004. Lines,
      // circular strings and compound curves fall to 2.
      switch (g.label) {
         case 4:
            type = 5;
            break;
         case 5:
         case 1000004:
            type = 6;
            break;
         case 6:
         case 1000005:
            type = 7;
            break;
         case 7:
            type = 4;
            break;
         case 3:
         case 1000003:
            type = 3;
            break;
         default:
            type = 2;
      }
      int[] elemInfo = new int[info.size()];
      for (int i = 0; i < elemInfo.length; i++) {
         elemInfo[i] = info.get(i);
      }
      double[] ordinates = new double[ords.size()];
      for (int i = 0; i < ordinates.length; i++) {
         ordinates[i] = ords.get(i);
      }
      // Always two-dimensional, with SRID 0 and no point field.
      return new JGeometry(2000 + type, 0, null, elemInfo, ordinates);
   }

   protected void addElements(Geometry g, List<Integer> info, List<Double> ords) {
      switch (g.label) {
         case 1:
         case 2:
         case 1000001:
            // A point member is etype 1 with interpretation 1. A line is etype 2, with
            // interpretation 2 for arcs and 1 for straight segments.
            addElement(info, ords, (g.label == 1) ? 1 : 2, (g.label == 1000001) ? 2 : 1, g.xy);
            break;
         case 4:
            // The whole multipoint is one cluster whose interpretation is the point count:
            // MULTIPOINT ((1 2), (3 4)) gives 1, 1, 2.
            Collections.addAll(info, ords.size() + 1, 1, g.parts.size());
            for (Object point : g.parts) {
               addPoints(ords, ((Geometry) point).xy, 0);
            }
            break;
         case 1000002:
            addCompound(g, 4, info, ords);
            break;
         case 3:
            for (int i = 0; i < g.parts.size(); i++) {
               // The first ring is the exterior (1003), the rest are interior (2003), all
               // straight-edged.
               addElement(info, ords, (i == 0) ? 1003 : 2003, 1, (double[]) g.parts.get(i));
            }
            break;
         case 1000003:
            for (int i = 0; i < g.parts.size(); i++) {
               Geometry ring = (Geometry) g.parts.get(i);
               int etype = (i == 0) ? 1003 : 2003;
               if (ring.label == 1000002) {
                  // A compound ring becomes 1005 or 2005, with its segments after it.
                  addCompound(ring, etype + 2, info, ords);
               } else {
                  addElement(info, ords, etype, (ring.label == 1000001) ? 2 : 1, ring.xy);
               }
            }
            break;
         default:
            for (Object member : g.parts) {
               // Collections flatten: nested members add their own triplets in a single row.
               addElements((Geometry) member, info, ords);
            }
      }
   }

   protected void addElement(List<Integer> info, List<Double> ords, int etype, int interpretation,
         double[] xy) {
      // Offsets are 1-based: with 8 ordinates already stored, the element starts at 9.
      Collections.addAll(info, ords.size() + 1, etype, interpretation);
      addPoints(ords, xy, 0);
   }

   protected void addPoints(List<Double> ords, double[] xy, int from) {
      for (int i = from; i < xy.length; i++) {
         ords.add(xy[i]);
      }
   }

   /**
    * The point where two segments join is stored once: a segment after the first starts at the
    * last point of the one before, and its own first point is left out.
    */
   protected void addCompound(Geometry g, int etype, List<Integer> info, List<Double> ords) {
      // The header triplet's interpretation is the number of segments that follow it.
      Collections.addAll(info, ords.size() + 1, etype, g.parts.size());
      for (int i = 0; i < g.parts.size(); i++) {
         Geometry segment = (Geometry) g.parts.get(i);
         // Later segments start two ordinates back, on the previous segment's last point. After an
         // arc of 6 ordinates, the next one starts at 7 - 2 = 5. The dropped first point is not
         // compared with it.
         int skip = (i > 0) ? 2 : 0;
         Collections.addAll(info, ords.size() + 1 - skip, 2, (segment.label == 1000001) ? 2 : 1);
         addPoints(ords, segment.xy, skip);
      }
   }

   protected Geometry fromJGeometry(JGeometry geom) {
      double[] point = geom.getPoint();
      // A point field takes precedence over any elements. Only x and y are kept, so it needs at
      // least two entries.
      if (point != null) {
         Geometry g = new Geometry(1);
         g.xy = new double[] { point[0], point[1] };
         return g;
      }
      Vector elements = elements(geom.getElemInfo(), geom.getOrdinatesArray(), geom.getDimensions());
      // The last gtype digit picks the kind. Any digit other than 4 to 7 returns the first element
      // alone; with no elements, get(0) throws.
      switch (geom.getGType() % 10) {
         case 5: {
            Geometry g = new Geometry(4);
            for (Object element : elements) {
               Geometry e = (Geometry) element;
               // Clusters are unpacked, so one two-point cluster and two lone points give the same
               // multipoint.
               if (e.label == 4) {
                  g.parts.addAll(e.parts);
               } else {
                  g.parts.add(e);
               }
            }
            return g;
         }
         case 6:
            return collect(elements, 5, 1000004, 2);
         case 7:
            return collect(elements, 6, 1000005, 3);
         case 4:
            // curveLabel equals label here, so a collection is label 7 whatever its members are.
            return collect(elements, 7, 7, 0);
         default:
            return (Geometry) elements.get(0);
      }
   }

   /**
    * Members that all have plainLabel make a geometry of label; any other member makes it one of
    * curveLabel.
    */
   protected Geometry collect(Vector elements, int label, int curveLabel, int plainLabel) {
      Geometry g = new Geometry(label);
      for (Object element : elements) {
         if (((Geometry) element).label != plainLabel) {
            g.label = curveLabel;
         }
      }
      // parts becomes elements itself, not a copy.
      g.parts = elements;
      return g;
   }

   /**
    * The top elements of the stored form: points, point clusters (as label 4), curves, and
    * polygons with the rings after their exterior ring.
    */
   protected Vector elements(int[] info, double[] ords, int dims) {
      Vector elements = new Vector();
      // Each triplet is a 1-based offset, an etype and an interpretation.
      int n = info.length / 3;
      for (int i = 0; i < n;) {
         int etype = info[3 * i + 1];
         if (etype == 1) {
            // The -1 turns the 1-based offset into an index. The element ends where the next
            // triplet's ordinates start, or at the end of ords.
            double[] xy = xy(ords, dims, info[3 * i] - 1, end(info, i + 1, ords));
            // Interpretation 1 is one point; any other value is a cluster, sized by its ordinates.
            Geometry g = new Geometry((info[3 * i + 2] == 1) ? 1 : 4);
            for (int k = 0; k < xy.length; k += 2) {
               Geometry p = new Geometry(1);
               p.xy = new double[] { xy[k], xy[k + 1] };
               g.parts.add(p);
            }
            elements.add((g.label == 1) ? g.parts.get(0) : g);
            i++;
         } else if (etype < 1000) {
            elements.add(curve(info, ords, dims, i));
            i += size(info, i);
         } else {
            Vector rings = new Vector();
            boolean plain = true;
            // An exterior ring takes every following ring whose etype starts with 2. size() skips
            // the segment triplets of compound rings.
            do {
               Geometry ring = curve(info, ords, dims, i);
               // One arc or compound ring makes the whole polygon label 1000003.
               plain &= (ring.label == 2);
               rings.add(ring);
               i += size(info, i);
            } while (i < n && info[3 * i + 1] / 1000 == 2);
            Geometry g = new Geometry(plain ? 3 : 1000003);
            for (Object ring : rings) {
               // A plain polygon keeps its rings as bare double[], matching what read builds for
               // label 3.
               g.parts.add(plain ? (Object) ((Geometry) ring).xy : ring);
            }
            elements.add(g);
         }
      }
      return elements;
   }

   /**
    * The line, circular string or compound curve at triplet i; a ring is read the same way.
    */
   protected Geometry curve(int[] info, double[] ords, int dims, int i) {
      // % 1000 folds ring etypes onto line etypes: 1005 and 2005 both give 5.
      int etype = info[3 * i + 1] % 1000, interpretation = info[3 * i + 2];
      if (etype == 4 || etype == 5) {
         Geometry g = new Geometry(1000002);
         for (int j = i + 1; j <= i + interpretation; j++) {
            // a segment ends with the point where the next one starts
            int end = (j < i + interpretation) ? info[3 * j + 3] - 1 + dims : end(info, j + 1, ords);
            Geometry segment = new Geometry((info[3 * j + 2] == 2) ? 1000001 : 2);
            segment.xy = xy(ords, dims, info[3 * j] - 1, end);
            g.parts.add(segment);
         }
         return g;
      }
      // Interpretation 2 is arcs; any other value is straight segments.
      Geometry g = new Geometry((interpretation == 2) ? 1000001 : 2);
      g.xy = xy(ords, dims, info[3 * i] - 1, end(info, i + 1, ords));
      return g;
   }

   /**
    * The number of triplets of the element at triplet i: a compound has its segments after it.
    */
   protected int size(int[] info, int i) {
      int etype = info[3 * i + 1] % 1000;
      return (etype == 4 || etype == 5) ? info[3 * i + 2] + 1 : 1;
   }

   /**
    * Where the ordinates of the element before triplet i end.
    */
   protected int end(int[] info, int i, double[] ords) {
      // Past the last triplet, the element runs to the end of ords.
      return (3 * i < info.length) ? info[3 * i] - 1 : ords.length;
   }

   /**
    * The x,y pairs of the ordinates from start up to end, dims ordinates a point.
    */
   protected double[] xy(double[] ords, int dims, int start, int end) {
      // Only whole points are kept, and only their first two ordinates. start 0, end 6, dims 3
      // gives two points. A dims of 0 throws ArithmeticException.
      double[] xy = new double[2 * ((end - start) / dims)];
      for (int k = 0; k < xy.length; k += 2) {
         xy[k] = ords[start + (k / 2) * dims];
         xy[k + 1] = ords[start + (k / 2) * dims + 1];
      }
      return xy;
   }
}
