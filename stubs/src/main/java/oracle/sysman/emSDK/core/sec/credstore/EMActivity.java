/*
 * Stand-in for EMActivity of Enterprise Manager's credential store: the activity on
 * whose behalf credentials are read. The stand-in audits nothing, so it holds nothing.
 */
package oracle.sysman.emSDK.core.sec.credstore;

public class EMActivity
{
}
