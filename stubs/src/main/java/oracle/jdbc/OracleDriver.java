/*
 * Stand-in for the database vendor's JDBC driver under its public name, which can't be had here.
 * It is the driver in stubs/oracle/jdbc/driver/OracleDriver.java, registered for DriverManager
 * in META-INF/services/java.sql.Driver.
 */
package oracle.jdbc;

public class OracleDriver extends oracle.jdbc.driver.OracleDriver
{
}
