/*
 * Stand-in for TargetCredRecord of Enterprise Manager's (pre-12c) credentials SDK: the
 * values of a target's credential set, as read by CredentialManager.
 */
package oracle.sysman.emSDK.creds;

public class TargetCredRecord
{
    /** One column of the credential set (such as username, password, role) and its value. */
    public static class CredValue
    {
        public String m_credentialSetColumn;
        public String m_credentialValue;
    }

    public CredValue[] m_values;
}
