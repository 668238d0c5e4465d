/*
 * Stand-in for the database vendor's data source, which can't be had here: it opens its URL
 * through DriverManager, and so through the stand-in driver.
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class OracleDataSource
{
   protected String m_driverType;

   protected String m_url;

   protected String m_user;

   protected String m_password;

   public void setDriverType(String driverType)
   {
      m_driverType = driverType;
   }

   public void setURL(String url)
   {
      m_url = url;
   }

   public void setUser(String user)
   {
      m_user = user;
   }

   public void setPassword(String password)
   {
      m_password = password;
   }

   public Connection getConnection() throws SQLException
   {
      // Driver type is ignored here, unlike the vendor class.
      return DriverManager.getConnection(m_url, m_user, m_password);
   }
}
