package oracle.spatial.util;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.STRUCT;

/**
 * Converts between an inexact geometry format (i.e. WKB, WKT) and STRUCT.
 */
public interface WKAdapter
{
    /**
     * bytes holds one whole encoded geometry, and the returned STRUCT is built through conn.
     */
    public STRUCT toSTRUCT(byte[] bytes, Connection conn) throws SQLException, GeometryExceptionWithContext;

    public byte[] fromSTRUCT(STRUCT stru) throws SQLException, GeometryExceptionWithContext;
}
