/*
 * Stand-in for EMCredential of Enterprise Manager's credential store: a credential's
 * attributes (such as DBUserName, DBPassword, DBRole) and their values.
 */
package oracle.sysman.emSDK.core.sec.credstore;

import java.util.Map;

public class EMCredential
{
    private final Map m_attributes;

    protected EMCredential(Map attributes)
    {
        m_attributes = attributes;
    }

    public Object getAttributeValue(String name)
    {
        return m_attributes.get(name);
    }

    Map getAttributes()
    {
        return m_attributes;
    }
}
