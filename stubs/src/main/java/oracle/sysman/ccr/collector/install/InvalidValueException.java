/*
 * Stand-in for InvalidValueException of Oracle Configuration Manager's collector library
 * (emCCR.jar): a network setting (proxy host, port, credentials) is not acceptable.
 */
package oracle.sysman.ccr.collector.install;

public class InvalidValueException extends Exception
{
    public InvalidValueException(String message)
    {
        super(message);
    }
}
