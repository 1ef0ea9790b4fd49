package oracle.sysman.ccr.gcharvester;

/**
  Thrown by the harvester when a problem is encountered.
*/

public class HarvesterException
  extends Exception
{
  /**
    The string prepended to messages logged by the harvester.
  */

  public static final String	HARVESTER_LOGGING_PREFIX =
    "GC OCM Harvester: ";
  /**
    Creates an exception object containing the specified detail message.

    @param message the detail message
   */

  public HarvesterException(String message)
  {
    // The message is stored as given. Callers add HARVESTER_LOGGING_PREFIX only to what they log.
    super(message);
  }

  /**
    Creates an exception object containing the specified detail message and
    cause. This constructor is intended for use primarily with subordinate
    objects throwing exceptions which will be re-thrown by the superior object,
    but can of course be used on its own.

    @param message the detail message
    @param cause the cause
   */

  public HarvesterException(String message,  Throwable cause)
  {
    // Callers in this package pass the underlying SQL or repository failure here, so its stack
    // trace is kept as the cause.
    super(message, cause);
  }
}
