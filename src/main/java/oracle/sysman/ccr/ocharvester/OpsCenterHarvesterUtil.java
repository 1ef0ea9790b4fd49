/*
 * Holds shared static helpers. It caches the JVM's default time zone ID once, tests strings for
 * blankness, and splits an OperatingSystem description into a base release and an update. The
 * split tries the Solaris, Solaris 11, RHEL and SUSE patterns in that order and returns at the
 * first full match.
 */
package oracle.sysman.ccr.ocharvester;

import com.sun.hss.type.os.OperatingSystem;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* *
 * Class for common static methods.
 */
public class OpsCenterHarvesterUtil
{
    // MB
    public static final long ONE_MEG = (1024L * 1024L);
    // GB
    public static final long ONE_GIG = (1024L * ONE_MEG);

    // time zone
    private static String    timezone;

    /**
     * Static initializer
     */
    static
    {
        // time zone
        Calendar calendar = Calendar.getInstance();
        // Runs once at class load, so the stored ID keeps the default zone at that moment even if
        // the default changes later.
        TimeZone tz = calendar.getTimeZone();
        timezone = tz.getID();
    }

    public static String get_timezone()
    {
        return timezone;
    }

    public static boolean is_empty(String str)
    {

        // Whitespace-only input counts as empty: null, "" and "   " all return true.
        return (null == str || 0 == str.length() || str.trim().equals(""));
    }

    /**
     * Group 2 is the major release and group 3 the month/year-style update; "Oracle Solaris 10
     * 10/09 s10x" gives "10" and "10/09".
     */
    public static final String SOLARIS_OS_MATCHER   = "^[\\s]*(?:[Oo]racle[\\s]?)?([Ss][Oo][Ll][Aa][Rr][Ii][Ss])[\\s]+([0-9]+)[\\s]+([0-9]+/[0-9]+)(.*)";
    /**
     * Here group 3 keeps the word itself: "Solaris 11 Update 1" gives "11" and "Update 1".
     */
    public static final String SOLARIS11_OS_MATCHER = "^[\\s]*(?:[Oo]racle[\\s]?)?([Ss][Oo][Ll][Aa][Rr][Ii][Ss])[\\s]+([0-9]+)[\\s]+(Update [0-9]+)(.*)";

    /**
     * The release is split at the dot: "release 5.4 (x)" gives "5" and "4".
     */
    public static final String LINUX_RHEL_OS_MATCHER = "^[\\s]*(Red Hat Enterprise Linux Server release)[\\s]+([0-9]+)[\\.]+([0-9]+)(.*)";

    /**
     * At least one whitespace must follow the release number, so a description ending right after
     * "Server 10" does not match.
     */
    public static final String LINUX_SUSE_OS_MATCHER = "^[\\s]*(SUSE Linux Enterprise Server)[\\s]+([0-9]+)[\\s]+(.*)";

    public static String os_hostname(OperatingSystem o)
    {
        // Any exception, including a null argument, is turned into a null hostname.
        try
        {
            return o.getHostname();

        } catch (Exception e)
        {
            return null;
        }

    }

    /**
     * Returns {base, update}, with both null when no pattern matches or any exception occurs, such
     * as a null description reaching Pattern.matcher.
     */
    public static String[] os_base_and_update(OperatingSystem o)
    {
        String retval[] = new String[2];
        retval[0] = null;
        retval[1] = null;
        try
        {

            Pattern sol_pattern = Pattern.compile(SOLARIS_OS_MATCHER);

            if (sol_pattern != null)
            {
                Matcher m = sol_pattern.matcher(o.getDescription());

                if (m != null && m.matches() && m.groupCount() == 4)
                {
                    retval[0] = m.group(2);
                    retval[1] = m.group(3);
                    return retval;
                }

            }

            // Only reached when the month/year form failed, since "Update N" cannot fit the
            // number/number group.
            Pattern sol11_pattern = Pattern.compile(SOLARIS11_OS_MATCHER);

            if (sol11_pattern != null)
            {
                Matcher m = sol11_pattern.matcher(o.getDescription());

                if (m != null && m.matches() && m.groupCount() == 4)
                {
                    retval[0] = m.group(2);
                    retval[1] = m.group(3);
                    return retval;
                }

            }

            Pattern rhel_pattern = Pattern.compile(LINUX_RHEL_OS_MATCHER);

            if (rhel_pattern != null)
            {
                Matcher m = rhel_pattern.matcher(o.getDescription());

                if (m != null && m.matches() && m.groupCount() == 4)
                {
                    retval[0] = m.group(2);
                    retval[1] = m.group(3);
                    return retval;
                }

            }
            Pattern suse_pattern = Pattern.compile(LINUX_SUSE_OS_MATCHER);

            // e.g. SUSE Linux Enterprise Server 10 SP3 i586
            if (suse_pattern != null)
            {
                Matcher m = suse_pattern.matcher(o.getDescription());

                if (m != null && m.matches() && m.groupCount() == 3)
                {
                    retval[0] = m.group(2);
                    // The service pack and architecture text in group 3 are not returned; the
                    // empty string still tells a SUSE match apart from no match, which leaves
                    // null.
                    retval[1] = "";
                    return retval;
                }

            }

        } catch (Exception e)
        {
        }
        return retval;
    }
}
