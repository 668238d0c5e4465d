/*
 * Implements the WKBasis hooks for well-known text: the writer emits geometry keywords,
 * parentheses around lists, ", " between points and members and a space between x and y, and
 * nothing for byte order. Reading uses WKTInputStream, which tokenizes the text twice: one
 * tokenizer walks tokens as the hooks request them, and a pre-scan records each list's element
 * count by nesting depth so readStartList can return a count before the list is read. Start and
 * end list calls must pair up to keep the current depth in step.
 */
package oracle.spatial.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Vector;

public class WKT extends WKBasis implements WKAdapter {
   public WKT() {
   }

   protected void writeByteOrder(DataOutputStream os)
         throws GeometryExceptionWithContext {
   }

   protected void write(DataOutputStream os, String str)
         throws GeometryExceptionWithContext {
      try {
         os.writeBytes(str);
      } catch (IOException e) {
         throw new GeometryExceptionWithContext(null, "IOException: "
               + e.toString(), null);
      }
   }

   protected void writeBeginningOfList(ByteOrder order, DataOutputStream os,
         int numPoints) throws GeometryExceptionWithContext {
      write(os, "(");
   }

   protected void writeBeginningOfList(DataOutputStream os)
         throws GeometryExceptionWithContext {
      write(os, "(");
   }

   protected void writeGeometrySeparator(DataOutputStream os)
         throws GeometryExceptionWithContext {
      write(os, ", ");
   }

   protected void writeCoordPairSeparator(DataOutputStream os)
         throws GeometryExceptionWithContext {
      write(os, ", ");
   }

   protected void writeXYSeparator(DataOutputStream os)
         throws GeometryExceptionWithContext {
      write(os, " ");
   }

   protected void writeEndOfList(DataOutputStream os)
         throws GeometryExceptionWithContext {
      write(os, ")");
   }

   /**
    * Writes the value as decimal text followed by a space, so 1 becomes "1 ".
    */
   protected void writeByte(DataOutputStream os, int b)
         throws GeometryExceptionWithContext {
      write(os, "" + b + " ");
   }

   protected void writeDouble(ByteOrder order, DataOutputStream os, double v)
         throws GeometryExceptionWithContext {
      // the reader takes no exponent, so 1.0E7 is written 10000000
      String str = "" + v;
      // Double.toString also uses exponent notation below 0.001, so 1.5E-4 is written 0.00015;
      // plain values such as 2.0 pass through unchanged.
      write(os, (str.indexOf('E') < 0) ? str : new BigDecimal(str).stripTrailingZeros().toPlainString());
   }

   /**
    * Unknown codes throw. The label is dropped for 1 under 4, 2 under 5, 3 under 6, 1000001 under
    * 1000004 and 1000003 under 1000005, the same pairs readLabel infers on input.
    */
   protected void writeLabel(DataOutputStream os, int label, int parentLabel,
         ByteOrder order) throws GeometryExceptionWithContext {
      // members of a multi-geometry of their own kind are written without a label
      switch (label) {
         case 1:
            if (parentLabel != 4) {
               write(os, "POINT ");
            }
            break;

         case 2:
            if (parentLabel != 5) {
               write(os, "LINESTRING ");
            }
            break;

         case 3:
            if (parentLabel != 6) {
               write(os, "POLYGON ");
            }
            break;

         case 4:
            write(os, "MULTIPOINT ");
            break;

         case 5:
            write(os, "MULTILINESTRING ");
            break;

         case 6:
            write(os, "MULTIPOLYGON ");
            break;

         case 7:
            write(os, "GEOMETRYCOLLECTION ");
            break;

         case 1000001: {
            if (parentLabel != 1000004)
               write(os, "CIRCULARSTRING ");
            break;
         }

         case 1000002: {
            write(os, "COMPOUNDCURVE ");
            break;
         }

         case 1000003: {
            if (parentLabel != 1000005)
               write(os, "CURVEPOLYGON ");
            break;
         }

         case 1000004: {
            write(os, "MULTICURVE ");
            break;
         }

         case 1000005: {
            write(os, "MULTISURFACE ");
            break;
         }

         default:
            throw new RuntimeException();
      }
   }

   protected class WKTInputStream implements WKInputStream {
      final protected StreamTokenizer m_tokenizer;
      /**
       * One queue of element counts per nesting depth, three depths at most, filled in opening
       * order by readListLengths and consumed from the front by readStartList.
       */
      final protected Vector[] m_listLengths;
      /**
       * Depth of the innermost open list; readStartList raises it and readEndList lowers it,
       * selecting which queue the next count comes from.
       */
      protected int m_currentParanLevel;

      public WKTInputStream(byte[] bb) {
         m_tokenizer = tokenizeWKT(new String(bb));

         // a second tokenizer pre-scans the text to count the list lengths
         m_listLengths = readListLengths(tokenizeWKT(new String(bb)));
         m_currentParanLevel = 0;
      }

      /**
       * The ByteOrder argument is ignored; a non-numeric token, such as a missing coordinate,
       * raises a RuntimeException.
       */
      public double readDouble(ByteOrder order) {
         double val = 0;
         try {
            if (m_tokenizer.nextToken() == StreamTokenizer.TT_NUMBER) {
               val = m_tokenizer.nval;
            } else {
               throw new RuntimeException("" + m_tokenizer.ttype);
            }
         } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException();
         }
         return val;
      }

      /**
       * Otherwise a word token is mapped by name regardless of case, e.g. "polygon" gives 3; an
       * unknown word, or a non-word token outside the bare-list case below, raises a
       * RuntimeException.
       */
      public int readLabel(ByteOrder order, int parentLabel) {
         int label = -1;

         // members of multipoint, multilinestring and multipolygon carry no label
         switch (parentLabel) {
            case 4:
               return 1;
            case 5:
               return 2;
            case 6:
               return 3;
         }

         String type = null;
         try {
            if (m_tokenizer.nextToken() == StreamTokenizer.TT_WORD) {
               type = m_tokenizer.sval;
            } else if (m_tokenizer.ttype == '(' && (parentLabel == 1000004 || parentLabel == 1000005)) {
               // circular strings in a multicurve, and curve polygons in a multisurface, are written without a label
               m_tokenizer.pushBack();
               return (parentLabel == 1000004) ? 1000001 : 1000003;
            } else {
               throw new RuntimeException();
            }
         } catch (Exception e) {
            throw new RuntimeException("" + m_tokenizer.ttype + " ");
         }

         if (type.toUpperCase().equals("POINT"))
            label = 1;
         else if (type.toUpperCase().equals("LINESTRING"))
            label = 2;
         else if (type.toUpperCase().equals("CIRCULARSTRING"))
            label = 1000001;
         else if (type.toUpperCase().equals("COMPOUNDCURVE"))
            label = 1000002;
         else if (type.toUpperCase().equals("POLYGON"))
            label = 3;
         else if (type.toUpperCase().equals("CURVEPOLYGON"))
            label = 1000003;
         else if (type.toUpperCase().equals("MULTIPOINT"))
            label = 4;
         else if (type.toUpperCase().equals("MULTICURVE"))
            label = 1000004;
         else if (type.toUpperCase().equals("MULTILINESTRING"))
            label = 5;
         else if (type.toUpperCase().equals("MULTISURFACE"))
            label = 1000005;
         else if (type.toUpperCase().equals("MULTIPOLYGON"))
            label = 6;
         else if (type.toUpperCase().equals("GEOMETRYCOLLECTION"))
            label = 7;
         else {
            throw new RuntimeException();
         }

         return label;
      }

      public void readStartList() {
         try {
            if (m_tokenizer.nextToken() != '(') {
               throw new RuntimeException("" + m_tokenizer.ttype);
            }
            // consume this list's length, it is not needed here
            m_listLengths[m_currentParanLevel++].remove(0);
         } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException();
         }
      }

      /**
       * Both readStartList forms remove the front count at the current depth, so the queues stay
       * aligned whichever form is called; this one returns the count, e.g. 1 for the outer list
       * and then 4 for the ring of POLYGON ((0 0, 1 0, 1 1, 0 0)).
       */
      public int readStartList(ByteOrder order) {
         try {
            if (m_tokenizer.nextToken() != '(') {
               throw new RuntimeException("" + m_tokenizer.ttype);
            }

            return ((Integer) m_listLengths[m_currentParanLevel++]
                  .remove(0)).intValue();
         } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException();
         }
      }

      /**
       * Skips the leading keyword, then each '(' starts a count of 1 at its depth, each ',' adds
       * one to the innermost open list, and each ')' files the finished count in that depth's
       * queue; for POLYGON ((0 0, 1 0, 1 1, 0 0)) depth 0 gets [1] and depth 1 gets [4]. Scanning
       * stops when depth returns to zero, so only the first top-level geometry is counted; a
       * fourth nesting level or unbalanced parentheses raise a RuntimeException.
       */
      protected Vector[] readListLengths(StreamTokenizer aTokenizer) {
         Vector[] listLengths = new Vector[3];
         for (int i = 0; i < 3; i++) {
            listLengths[i] = new Vector();
         }
         try {
            int level = 0;
            int[] counts = { 0, 0, 0 };
            aTokenizer.nextToken();
            do {
               switch (aTokenizer.nextToken()) {
                  case StreamTokenizer.TT_EOF:
                     // unbalanced parentheses
                     if (level > 0) {
                        throw new RuntimeException();
                     }
                     break;

                  case '(':
                     counts[level++] = 1;
                     break;

                  case ')':
                     level--;
                     listLengths[level].add(new Integer(counts[level]));
                     break;

                  case ',':
                     counts[level - 1]++;
                     break;
               }
            } while (level > 0);
            return listLengths;
         } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException();
         }
      }

      /**
       * Lowers the depth before checking the token so it mirrors the increment in readStartList;
       * any token but ')' raises a RuntimeException.
       */
      public void readEndList() {
         m_currentParanLevel--;
         try {
            if (m_tokenizer.nextToken() != ')') {
               throw new RuntimeException();
            }
         } catch (Exception e) {
            throw new RuntimeException("" + m_tokenizer.ttype);
         }
      }

      /**
       * Expects a ',' between points or members; anything else raises a RuntimeException.
       */
      public void readSeparator() {
         try {
            if (m_tokenizer.nextToken() != ',') {
               throw new RuntimeException();
            }
         } catch (Exception e) {
            throw new RuntimeException("" + m_tokenizer.ttype);
         }
      }

      public ByteOrder readByteOrder()
            throws GeometryExceptionWithContext {
         // no byte order in WKT
         return ByteOrder.BIG_ENDIAN;
      }

      /**
       * parseNumbers turns numeric text, including a leading minus and a decimal point, into
       * TT_NUMBER tokens but reads no exponent; '(', ')' and ',' stay single-character tokens that
       * the reader compares against.
       */
      protected StreamTokenizer tokenizeWKT(String str) {
         StringReader r = new StringReader(str);
         StreamTokenizer tokenizer = new StreamTokenizer(r);

         tokenizer.eolIsSignificant(false);
         // make case insensitive
         tokenizer.lowerCaseMode(true);
         tokenizer.parseNumbers();
         // don't handle comment chars ("//" and "/**/")
         tokenizer.slashSlashComments(false);
         tokenizer.slashStarComments(false);

         return tokenizer;
      }
   }

   protected WKInputStream getWKInputStream(byte[] bb) {
      return new WKTInputStream(bb);
   }
}
