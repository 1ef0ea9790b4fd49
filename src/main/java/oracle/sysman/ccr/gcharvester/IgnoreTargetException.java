/*
 * Checked exception type that carries only a message, optionally with a cause, and delegates both
 * to HarvesterException.
 */
package oracle.sysman.ccr.gcharvester;

public class IgnoreTargetException extends HarvesterException
{
	public IgnoreTargetException(String message)
	{
		super(message);
	}

	public IgnoreTargetException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
