/*
 * Stand-in for the database vendor's STRUCT class, which can't be had here: a stored object value,
 * its SQL type name and its attributes. It is Serializable so that the stand-in database (H2) can
 * keep it in a JAVA_OBJECT column.
 */
package oracle.sql;

import java.io.Serializable;

public class STRUCT implements Serializable
{
   private static final long serialVersionUID = 1L;

   protected String m_sqlTypeName;

   protected Object[] m_attributes;

   /**
    * The vendor constructor takes a StructDescriptor instead.
    */
   public STRUCT(String sqlTypeName, Object[] attributes)
   {
      m_sqlTypeName = sqlTypeName;
      m_attributes = attributes;
   }

   public Object[] getAttributes()
   {
      return m_attributes;
   }
}
