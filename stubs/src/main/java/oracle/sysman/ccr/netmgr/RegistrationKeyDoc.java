/*
 * Stand-in for RegistrationKeyDoc of Oracle Configuration Manager's collector library
 * (emCCR.jar): what the OCM server answers to a registration (client key, organization,
 * CSI, GC registration GUID).
 */
package oracle.sysman.ccr.netmgr;

import java.util.Properties;

public class RegistrationKeyDoc
{
    private final Properties mDoc;

    RegistrationKeyDoc(Properties doc)
    {
        mDoc = doc;
    }

    public String getKey()
    {
        return mDoc.getProperty("key");
    }

    public String getGCID()
    {
        return mDoc.getProperty("gcid");
    }

    public String getCSI()
    {
        return mDoc.getProperty("csi");
    }

    public boolean holdsUniqueCSI()
    {
        return Boolean.parseBoolean(mDoc.getProperty("uniqueCSI"));
    }

    public String getGcRegGuid()
    {
        return mDoc.getProperty("gcRegGuid");
    }
}
