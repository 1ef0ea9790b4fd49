/*
 * Stand-in for NetworkException of Oracle Configuration Manager's collector library
 * (emCCR.jar): a request to the OCM server failed or was refused.
 */
package oracle.sysman.ccr.netmgr;

public class NetworkException extends Exception
{
    public NetworkException(String message)
    {
        super(message);
    }

    public NetworkException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
