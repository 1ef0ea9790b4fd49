/*
 * Stand-in for HostPlatformMappingException of Oracle Configuration Manager's collector
 * library (emCCR.jar): the host platform mapping can't be loaded.
 */
package oracle.sysman.ccr.collector.targets.host;

public class HostPlatformMappingException extends Exception
{
    public HostPlatformMappingException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
