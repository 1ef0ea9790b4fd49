/*
 * Stand-in for EMCredentialObjectFactory of Enterprise Manager's credential store: the
 * called factory members only.
 */
package oracle.sysman.emSDK.core.sec.credstore;

import java.util.Map;

public class EMCredentialObjectFactory
{
    public static EMActivity createDefaultActivity()
    {
        return new EMActivity();
    }

    public static EMCredentialInfo createCredentialInfo()
    {
        return new EMCredentialInfo();
    }

    /** Extra information for finding credentials; the stand-in's store needs none. */
    public static Map createEMCredsExtraInfo(Map info)
    {
        return info;
    }

    /** A reference to the credential set of a target type. */
    public static EMCredentialReference createCredentialReferenceUsingSetName(String targetType,
        String setName, Map extraInfo, EMActivity activity)
    {
        return new EMCredentialReference(setName);
    }
}
