/*
 * Stand-in for InvalidEndPointException of Oracle Configuration Manager's collector
 * library (emCCR.jar): the configured endpoint is unknown, malformed, or not an OCM server.
 */
package oracle.sysman.ccr.collector.install;

public class InvalidEndPointException extends ConnectionException
{
    public InvalidEndPointException(String message)
    {
        super(message);
    }

    public InvalidEndPointException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
