/*
 * Stand-in for EMCredentialException of Enterprise Manager's credential store.
 */
package oracle.sysman.emSDK.core.sec.credstore;

public class EMCredentialException extends Exception
{
    public EMCredentialException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
