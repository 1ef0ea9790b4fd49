/*
 * Stand-in for Utils of Oracle Configuration Manager's collector library (emCCR.jar):
 * comparison of dotted version strings.
 */
package oracle.sysman.ccr.util;

public class Utils
{
    /** compareVersions(v1, v2, 0): every component compared. */
    public static int compareVersions(String v1, String v2)
    {
        return compareVersions(v1, v2, 0);
    }

    /**
     * Compares two dotted versions component by component, numerically where both
     * components are numbers and as text otherwise; a missing component counts as 0
     * ("11.2" equals "11.2.0.0"). Only the first levels components are compared,
     * all when levels is 0 or less.
     *
     * @return 1 when v1 is later than v2, -1 when it is earlier, 0 when they are equal
     */
    public static int compareVersions(String v1, String v2, int levels)
    {
        String[] c1 = v1.trim().split("\\.");
        String[] c2 = v2.trim().split("\\.");
        int n = Math.max(c1.length, c2.length);
        if (levels > 0)
        {
            n = Math.min(n, levels);
        }
        for (int i = 0; i < n; i++)
        {
            String a = i < c1.length ? c1[i].trim() : "0";
            String b = i < c2.length ? c2[i].trim() : "0";
            int result;
            if (a.matches("\\d+") && b.matches("\\d+"))
            {
                result = new java.math.BigInteger(a).compareTo(new java.math.BigInteger(b));
            }
            else
            {
                result = a.compareTo(b);
            }
            if (result != 0)
            {
                return result > 0 ? 1 : -1;
            }
        }
        return 0;
    }
}
