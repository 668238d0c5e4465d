package oracle.spatial.util;

/**
 * A geometry that can't be read or written: an error message, its specifics and the context in
 * which it arose. Without a message of its own, the specifics are the message.
 */
public class GeometryExceptionWithContext extends Exception
{
    protected String m_specifics;

    protected String m_context;

    public GeometryExceptionWithContext(String message, String specifics, String context)
    {
        // A null message falls back to the specifics, so getMessage returns null only when both
        // are null.
        super(message != null ? message : specifics);
        m_specifics = specifics;
        m_context = context;
    }

    public String getSpecifics()
    {
        // This may be null; unlike getContext, it has no fallback.
        return m_specifics;
    }

    public String getOracleErrorMessage()
    {
        return getMessage();
    }

    /**
     * The context, or an empty string where there is none.
     */
    public String getContext()
    {
        return (m_context != null) ? m_context : "";
    }
}
