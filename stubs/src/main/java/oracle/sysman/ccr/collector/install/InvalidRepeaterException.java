/*
 * Stand-in for InvalidRepeaterException of Oracle Configuration Manager's collector
 * library (emCCR.jar): the endpoint is an OCM repeater that does not serve. The stand-in
 * network has no repeaters, so nothing throws it; OCMConfigureUtil tells it apart.
 */
package oracle.sysman.ccr.collector.install;

public class InvalidRepeaterException extends ConnectionException
{
    public InvalidRepeaterException(String message)
    {
        super(message);
    }
}
