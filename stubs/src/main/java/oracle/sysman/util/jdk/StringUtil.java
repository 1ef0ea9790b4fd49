/*
 * Stand-in for StringUtil of Enterprise Manager's utilities: the called member only.
 */
package oracle.sysman.util.jdk;

import java.util.HexFormat;

public class StringUtil
{
    /** The bytes as ASCII text: two hexadecimal digits a byte. */
    public static String byteArrayToAsciiString(byte[] bytes)
    {
        return HexFormat.of().formatHex(bytes);
    }
}
