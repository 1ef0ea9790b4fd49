/*
 * Stand-in for ConnectionException of Oracle Configuration Manager's collector library
 * (emCCR.jar): a network test could not reach the OCM server.
 */
package oracle.sysman.ccr.collector.install;

public class ConnectionException extends java.io.IOException
{
    public ConnectionException(String message)
    {
        super(message);
    }

    public ConnectionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
