/*
 * Stand-in for EMCredentialInfo of Enterprise Manager's credential store: where a new
 * credential is filed (its stripe and the stripe's usage).
 */
package oracle.sysman.emSDK.core.sec.credstore;

public class EMCredentialInfo
{
    String m_stripeName;
    String m_stripeUsageName;

    public void setStripeName(String stripeName)
    {
        m_stripeName = stripeName;
    }

    public void setStripeUsageName(String stripeUsageName)
    {
        m_stripeUsageName = stripeUsageName;
    }
}
