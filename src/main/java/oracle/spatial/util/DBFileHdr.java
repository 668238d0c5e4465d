package oracle.spatial.util;

/**
 * The 32-byte header of a dBase III file. Its numbers are stored little-endian.
 */
class DBFileHdr
{
    public int n_records;   // bytes 4 to 7
    public int header_sz;   // bytes 8 and 9: file header, field descriptors and terminator
    public int record_sz;   // bytes 10 and 11: delete flag and all fields

    /**
     * Read the header from the first 32 bytes of the buffer.
     */
    public void fromBuffer(byte[] buffer)
    {
        n_records = ShapefileReaderJGeom.makeIntLittleEndian(buffer, 4);
        // Two unsigned little-endian bytes: 0x41 then 0x01 give 0x0141, which is 321.
        header_sz = (buffer[8] & 0xFF) | ((buffer[9] & 0xFF) << 8);
        record_sz = (buffer[10] & 0xFF) | ((buffer[11] & 0xFF) << 8);
    }
}
