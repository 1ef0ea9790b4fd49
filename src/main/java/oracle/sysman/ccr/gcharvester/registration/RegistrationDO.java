/*
 * Holds one registration record and builds it for the cases the harvester needs.
 * getDefaultRegrInstance builds the record for the registration's own host. getProxyRegrInstance
 * and cloneRegistration build 'GC' records for another host and home. These take their account
 * fields (orgId, metalinkId, csi, isAuth, isuniqueCSI) from the default registration, which is
 * read through RegistrationDAO, or from a given record. copyObject duplicates a record, and the
 * accessors expose each field. The status strings stored in regrStat are the same literals that
 * the statements in RegistrationSql test and rewrite.
 */
package oracle.sysman.ccr.gcharvester.registration;

import java.sql.Connection;

import oracle.sysman.ccr.gcharvester.HarvesterException;

public class RegistrationDO
{
  /**
   * Only REG_GC and REG_GC_DEFAULT are regrType values; the rest are regrStat values, compared
   * with equals, so spelling and case must match the SQL literals exactly.
   */
  public static final String REG_GC_DEFAULT = "GC_DEFAULT";
  public static final String REG_GC = "GC";
  public static final String REG_RGSTRD = "RGSTRD";
  public static final String REG_PROXY = "PROXY";
  public static final String REG_PROXY_FULL = "PROXY_FULL";
  public static final String REG_PENDING = "PENDING";
  public static final String REG_PENDING_FULL = "PENDING_FULL";
  public static final String REG_PENDING_FAKE = "PENDING_FAKE";
  public static final String REG_PENDING2 = "PENDING2";
  /**
   * None of the factories sets this, so their records keep 0 until setRegrId is called; only
   * copyObject carries an existing id across.
   */
  private long    regrId;
  private String  hostName;
  private String  oracleHome;
  private String  oracleConfigHome;
  private String  regrType; // "GC" or "GC_DEFAULT"
  private String  gcHostName;
  private String  gcOracleHome;
  private String  gcGuid;
  private String  orgId;
  private String  metalinkId;
  private String  csi;
  private String  clientKey;
  private boolean isAuth;
  private boolean isuniqueCSI;
  private boolean isFakeOH;
  private boolean isFakeHost;
  private String regrStat;
  /**
   * The proxy and default factories leave this null; cloneRegistration keeps it only for a
   * non-proxy source.
   */
  private String cipherTxtId;

  public RegistrationDO()
  {
  }

  /**
   * Reads the default registration first, so a HarvesterException from
   * RegistrationDAO.getDefaultRegr leaves no record built. Host and home come from the arguments.
   * Config home is fixed to "NONE" and the type to 'GC', the same shape REG_BY_HOST_AND_OH
   * searches for. gcGuid and clientKey stay null, and the status is PROXY.
   */
  public static RegistrationDO getProxyRegrInstance(String hostname, String oracleHome, 
      String gcHostname, String gcOracleHome, boolean isFakeOH, 
      boolean isFakeHost, Connection con) throws HarvesterException  
  {
    RegistrationDO newRegistrationDO = new RegistrationDO();
    RegistrationDO defRegrDO = RegistrationDAO.getDefaultRegr(con);
    newRegistrationDO.hostName = hostname;
    newRegistrationDO.oracleHome = oracleHome;
    newRegistrationDO.oracleConfigHome = "NONE";
    newRegistrationDO.regrType = REG_GC;
    newRegistrationDO.gcHostName = gcHostname;
    newRegistrationDO.gcOracleHome = gcOracleHome;
    newRegistrationDO.gcGuid = null;
    newRegistrationDO.orgId = defRegrDO.orgId;
    newRegistrationDO.metalinkId = defRegrDO.metalinkId;
    newRegistrationDO.csi = defRegrDO.csi;
    newRegistrationDO.clientKey = null;
    newRegistrationDO.isAuth = defRegrDO.isAuth;
    newRegistrationDO.isuniqueCSI = defRegrDO.isuniqueCSI;
    newRegistrationDO.isFakeOH = isFakeOH;
    newRegistrationDO.isFakeHost = isFakeHost;
    newRegistrationDO.regrStat = REG_PROXY;
    return newRegistrationDO;
  }

  /**
   * Builds the same 'GC' shape as getProxyRegrInstance, but copies the account fields from rdo
   * instead of reading the database. rdo.regrStat must be non-null, since equals is called on it.
   */
  public static RegistrationDO cloneRegistration(RegistrationDO rdo, String hostname, String oracleHome,
      String gcHostname, String gcOracleHome, boolean isFakeOH, boolean isFakeHost)
  {
    RegistrationDO newRegistrationDO = new RegistrationDO();
    
    newRegistrationDO.hostName = hostname;
    newRegistrationDO.oracleHome = oracleHome;
    newRegistrationDO.oracleConfigHome = "NONE";
    newRegistrationDO.regrType = REG_GC;
    newRegistrationDO.gcHostName = gcHostname;
    newRegistrationDO.gcOracleHome = gcOracleHome;
    newRegistrationDO.gcGuid = null;
    newRegistrationDO.orgId = rdo.orgId;
    newRegistrationDO.metalinkId = rdo.metalinkId;
    newRegistrationDO.csi = rdo.csi;
    newRegistrationDO.clientKey = null;
    newRegistrationDO.isAuth = rdo.isAuth;
    newRegistrationDO.isuniqueCSI = rdo.isuniqueCSI;
    newRegistrationDO.isFakeOH = isFakeOH;
    newRegistrationDO.isFakeHost = isFakeHost;
    // A PROXY source gives a PROXY clone with a null cipherTxtId. Any other status, e.g. RGSTRD,
    // gives PENDING2 and keeps rdo's cipherTxtId, which PROCESS_PENDING then treats as already
    // past PENDING.
    if(rdo.regrStat.equals(REG_PROXY))
    {
      newRegistrationDO.regrStat = REG_PROXY;
    }
    else
    {
      newRegistrationDO.cipherTxtId = rdo.cipherTxtId;
      newRegistrationDO.regrStat = REG_PENDING2;
    }
    return newRegistrationDO;
  }

  /**
   * Builds the 'GC_DEFAULT' record, whose gc host and home are the record's own host and home,
   * with status RGSTRD and both fake flags false.
   */
  public static RegistrationDO getDefaultRegrInstance(String authType, String hostname, 
      String oracleHome, String ocHome, String metalinkId, String csi, 
      String orgId, String clientKey, String agentGuid, 
      boolean isUniqueCsi) 
  {
    RegistrationDO newRegistrationDO = new RegistrationDO();
    newRegistrationDO.hostName = hostname;
    newRegistrationDO.oracleHome = oracleHome;
    newRegistrationDO.oracleConfigHome = ocHome;
    newRegistrationDO.regrType = REG_GC_DEFAULT;
    newRegistrationDO.gcHostName = hostname;
    newRegistrationDO.gcOracleHome = oracleHome;
    newRegistrationDO.gcGuid = agentGuid;
    newRegistrationDO.orgId = orgId;
    newRegistrationDO.metalinkId = metalinkId;
    newRegistrationDO.csi = csi;
    newRegistrationDO.clientKey = clientKey;
    // Only the exact, case-sensitive string "anon" marks the record unauthenticated; any other
    // value, such as "Anon", counts as authenticated. authType must not be null.
    if(authType.equals("anon"))
      newRegistrationDO.isAuth = false;
    else
      newRegistrationDO.isAuth = true;
    newRegistrationDO.isuniqueCSI = isUniqueCsi;
    newRegistrationDO.isFakeOH = false;
    newRegistrationDO.isFakeHost = false;
    newRegistrationDO.regrStat = REG_RGSTRD;
    return newRegistrationDO;
  }
  
  /**
   * Copies all 18 fields, including regrId, so setters on the copy leave the source unchanged; the
   * String fields are immutable, so sharing them is enough.
   */
  public static RegistrationDO copyObject(RegistrationDO rdo)
  {
    RegistrationDO newRegistrationDO = new RegistrationDO();
    newRegistrationDO.regrId = rdo.regrId;
    newRegistrationDO.hostName = rdo.hostName;
    newRegistrationDO.oracleHome = rdo.oracleHome;
    newRegistrationDO.oracleConfigHome = rdo.oracleConfigHome;
    newRegistrationDO.regrType = rdo.regrType;
    newRegistrationDO.gcHostName = rdo.gcHostName;
    newRegistrationDO.gcOracleHome = rdo.gcOracleHome;
    newRegistrationDO.gcGuid = rdo.gcGuid;
    newRegistrationDO.orgId = rdo.orgId;
    newRegistrationDO.metalinkId = rdo.metalinkId;
    newRegistrationDO.csi = rdo.csi;
    newRegistrationDO.clientKey = rdo.clientKey;
    newRegistrationDO.isAuth = rdo.isAuth;
    newRegistrationDO.isuniqueCSI = rdo.isuniqueCSI;
    newRegistrationDO.isFakeOH = rdo.isFakeOH;
    newRegistrationDO.isFakeHost = rdo.isFakeHost;
    newRegistrationDO.regrStat = rdo.regrStat;
    newRegistrationDO.cipherTxtId = rdo.cipherTxtId;
    return newRegistrationDO;
  }
  
  public void setRegrId(long id)
  {
    regrId = id;
  }
  
  public long getRegrId()
  {
    return regrId;
  }
  
  /**
   * The only setter that is package-private, so code outside this package cannot change the host
   * name once a record is built.
   */
  void setHostName(String hName)
  {
    hostName = hName;
  }
  
  public String getHostName()
  {
    return hostName;
  }
  
  public void setOracleHome(String oh)
  {
    oracleHome = oh;
  }
  
  public String getOracleHome()
  {
    return oracleHome;
  }
  
  public void setOracleConfigHome(String ocH)
  {
    oracleConfigHome = ocH;
  }
  
  public String getOracleConfigHome()
  {
    return oracleConfigHome;
  }
  
  public void setRegrType(String rType)
  {
    regrType = rType;
  }
  
  public String getRegrType()
  {
    return regrType;
  }
  
  public void setGcHostName(String hName)
  {
    gcHostName = hName;
  }
  
  public String getGcHostName()
  {
    return gcHostName;
  }
  
  public void setGcOracleHome(String oh)
  {
    gcOracleHome = oh;
  }
  
  public String getGcOracleHome()
  {
    return gcOracleHome;
  }
  
  public void setGcGuid(String gcguid)
  {
    gcGuid = gcguid;
  }
  
  public String getGcGuid()
  {
    return gcGuid;
  }
  
  public void setOrgId(String orgId_)
  {
    orgId = orgId_;
  }
  
  public String getOrgId()
  {
    return orgId;
  }
  
  public void setMetalinkId(String metalinkId_)
  {
    metalinkId = metalinkId_;
  }
  
  public String getMetalinkId()
  {
    return metalinkId;
  }
  
  public void setCsi(String csi_)
  {
    csi = csi_;
  }
  
  public String getCsi()
  {
    return csi;
  }
  
  public void setClientKey(String clientKey_)
  {
    clientKey = clientKey_;
  }
  
  public String getClientKey()
  {
    return clientKey;
  }
  
  public void setIsAuth(boolean auth)
  {
    isAuth = auth;
  }
  
  public boolean isAuth()
  {
    return isAuth;
  }
  
  public void setIsuniqueCSI(boolean uCSI)
  {
    isuniqueCSI = uCSI;
  }
  
  public boolean isUniqueCSI()
  {
    return isuniqueCSI;
  }

  public void setIsFakeOH(boolean isfko)
  {
    isFakeOH = isfko;
  }
  
  public boolean isFakeOH()
  {
    return isFakeOH;
  }
  
  public void setIsFakeHost(boolean isfkh)
  {
    isFakeHost = isfkh;
  }
  
  public boolean isFakeHost()
  {
    return isFakeHost;
  }

  public void setRegrStat(String rs)
  {
    regrStat = rs;
  }
  
  public String getRegrStat()
  {
    return regrStat;
  }
  
  public void setCipherTxtId(String id)
  {
    cipherTxtId = id;
  }
  
  public String getCipherTxtId()
  {
    return cipherTxtId;
  }
  
  /**
   * True only for exactly PROXY: PROXY_FULL, any other status and a null status all give false.
   */
  public boolean isProxy()
  {
    boolean retVal = false;
    if(regrStat != null && regrStat.equals(REG_PROXY))
      retVal = true;
    return retVal;
  }

}
