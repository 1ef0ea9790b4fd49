/*
 * Stand-in for UplinkPath of Oracle Configuration Manager's collector library
 * (emCCR.jar): the state paths of an OCM home, relative to its config home.
 */
package oracle.sysman.ccr.util;

public class UplinkPath
{
    public static final String STATE_UPLOAD_PATH = "state" + java.io.File.separator + "upload";
    public static final String STATE_PREVIOUS_PATH = "state" + java.io.File.separator + "previous";

    private static boolean sGCMode = false;

    /** Puts the paths into GC mode: collections go to the external upload folders. */
    public static void setGCMode()
    {
        sGCMode = true;
    }

    public static boolean isGCMode()
    {
        return sGCMode;
    }
}
