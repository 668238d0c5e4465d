/*
 * Stand-in for the database vendor's JDBC driver under its public name, which can't be had here.
 * It is the driver in stubs/oracle/jdbc/driver/OracleDriver.java. Listed in
 * META-INF/services/java.sql.Driver, it registers itself when DriverManager loads it.
 */
package oracle.jdbc;

import java.sql.DriverManager;
import java.sql.SQLException;

public class OracleDriver extends oracle.jdbc.driver.OracleDriver
{
   static
   {
      try
      {
         DriverManager.registerDriver(new OracleDriver());
      }
      catch (SQLException e)
      {
         throw new ExceptionInInitializerError(e);
      }
   }
}
