/*
 * Stand-in for EndPoint of Oracle Configuration Manager's collector library (emCCR.jar,
 * netmgr): an endpoint that NetworkConfiguration found to answer, with the proxy and
 * proxy credentials it was reached through.
 */
package oracle.sysman.ccr.netmgr;

public class EndPoint extends oracle.sysman.ccr.common.network.EndPoint
{
    public EndPoint(EndPointAddr addr, String proxyHost, int proxyPort, String proxyUser, byte[] proxyPassword)
    {
        super(addr, proxyHost, proxyPort, proxyUser, proxyPassword);
    }
}
