package oracle.spatial.util;

/**
 * One 32-byte field descriptor of a dBase III file.
 */
class DBFieldDesc
{
    public byte[] name = new byte[11];  // bytes 0 to 10, zero-filled
    public byte field_type;             // byte 11: C, D, N, L, ...
    public int field_len;               // byte 16
    public int decimal_cnt;             // byte 17

    /**
     * Read the descriptor from the first 32 bytes of the buffer.
     */
    public void fromBuffer(byte[] buffer)
    {
        // The zero fill is copied too, so a shorter name keeps its trailing zero bytes.
        System.arraycopy(buffer, 0, name, 0, 11);
        field_type = buffer[11];
        // & 0xFF stops lengths 128 to 255 from turning negative, since Java bytes are signed.
        field_len = buffer[16] & 0xFF;
        decimal_cnt = buffer[17] & 0xFF;
    }
}
