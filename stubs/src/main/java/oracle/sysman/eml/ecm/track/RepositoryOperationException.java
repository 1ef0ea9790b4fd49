/*
 * Stand-in for RepositoryOperationException of Enterprise Manager's configuration
 * tracking SDK: a repository operation that TrackUtilities can't carry out as asked.
 */
package oracle.sysman.eml.ecm.track;

public class RepositoryOperationException extends Exception
{
    public RepositoryOperationException(String message)
    {
        super(message);
    }
}
