/*
 * Stand-in for EMCredentialReferenceForCredName of Enterprise Manager's credential
 * store: a reference to one stored credential by its GUID. The credentials that the
 * stand-in stores under a GUID are generic passwords.
 */
package oracle.sysman.emSDK.core.sec.credstore;

import java.util.Map;

import oracle.sysman.emSDK.core.sec.credstore.types.generic.GenericPassword;

public class EMCredentialReferenceForCredName extends EMCredentialReference
{
    private final String m_guid;

    EMCredentialReferenceForCredName(String guid)
    {
        super(null);
        m_guid = guid;
    }

    public EMCredential getCredential() throws EMCredentialException
    {
        Map attributes = read("cred_guid = ?", new String[] { m_guid });
        if (attributes.isEmpty())
            throw new EMCredentialException("No credential is stored under " + m_guid, null);
        return new GenericPassword(attributes);
    }
}
