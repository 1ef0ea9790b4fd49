/*
 * Holds a proxy host, port, user and password. The fields are set only in the constructor and have
 * no setters, so an instance never changes after creation.
 */
package oracle.sysman.ccr.gcharvester.util;

public class ProxyData
{
  private String  proxyHost;
  private int     proxyPort;
  private String  proxyUser;
  private String  proxyPasswd;

  public ProxyData(String proxyHost, int proxyPort,
                   String proxyUser, String proxyPasswd)
  {
    super();
    this.proxyHost = proxyHost;
    this.proxyPort = proxyPort;
    this.proxyUser = proxyUser;
    this.proxyPasswd = proxyPasswd;
  }

  public String getHost()
  {
    return proxyHost;
  }
  public int getPort()
  {
    return proxyPort;
  }

  public String getProxyUser()
  {
    return proxyUser;
  }

  public String getProxyPasswd()
  {
    return proxyPasswd;
  }
  
}
