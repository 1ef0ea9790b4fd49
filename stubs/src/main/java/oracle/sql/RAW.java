/*
 * Stand-in for oracle.sql.RAW of Oracle's JDBC driver (ojdbc): a RAW value (such as a
 * GUID) read from or bound to the EM repository by TrackUtilities (type code 5).
 */
package oracle.sql;

import java.util.Arrays;

public class RAW
{
    private final byte[] m_bytes;

    public RAW(byte[] bytes)
    {
        m_bytes = bytes.clone();
    }

    public byte[] getBytes()
    {
        return m_bytes.clone();
    }

    public boolean equals(Object other)
    {
        return other instanceof RAW && Arrays.equals(m_bytes, ((RAW) other).m_bytes);
    }

    public int hashCode()
    {
        return Arrays.hashCode(m_bytes);
    }
}
