/*
 * Stand-in for GenericPassword of Enterprise Manager's credential store: a credential
 * that holds one secret, its attribute "password".
 */
package oracle.sysman.emSDK.core.sec.credstore.types.generic;

import java.util.HashMap;
import java.util.Map;

import oracle.sysman.emSDK.core.sec.credstore.EMCredential;

public class GenericPassword extends EMCredential
{
    private static final String PASSWORD = "password";

    public GenericPassword(Map attributes)
    {
        super(attributes);
    }

    public static GenericPassword createGenericPassword(String password)
    {
        Map attributes = new HashMap();
        attributes.put(PASSWORD, password);
        return new GenericPassword(attributes);
    }

    public String getPassword()
    {
        return (String) getAttributeValue(PASSWORD);
    }
}
