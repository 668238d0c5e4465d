package oracle.spatial.util;

/**
 * The reading side of an inexact geometry format: what WKBasis reads a geometry through.
 */
public interface WKInputStream
{
    public double readDouble(ByteOrder order);

    /** Reads the start of a list with no count. */
    public void readStartList();

    /** Reads the start of a list and returns the number of its elements. */
    public int readStartList(ByteOrder order);

    public void readEndList();

    /**
     * It is read between members and between points, never before the first or after the last.
     */
    public void readSeparator();

    /** Reads the label of a geometry; parentLabel is that of the geometry holding it, or 0. */
    public int readLabel(ByteOrder order, int parentLabel);

    /**
     * Called first for each geometry, members included. Every later read of that geometry uses the
     * result.
     */
    public ByteOrder readByteOrder() throws GeometryExceptionWithContext;
}
