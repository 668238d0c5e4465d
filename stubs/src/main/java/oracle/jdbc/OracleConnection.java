/*
 * Stand-in for the database vendor's connection interface, which can't be had here: a
 * java.sql.Connection with the one vendor member that this project calls.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection
{
   void setDefaultRowPrefetch(int rows) throws SQLException;
}
