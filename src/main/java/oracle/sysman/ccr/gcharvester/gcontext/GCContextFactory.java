/*
 * Builds the list of contexts that says which registration, or registrations, a harvested target's
 * data is uploaded under. Before an 11.2 GC it returns a single GCContextSimple. For a "host"
 * target it returns one GCContextImpl per distinct org id among the host's registrations. For
 * other targets it finds or creates one registration. It flags an out-of-place upgrade when the
 * stored host or home differs. Every registration passes through performRegistrationIfRequired
 * before being wrapped. setOPCenterContext and setSTImporterContext instead install a one-element
 * list, with its context set as current, into GCContextManager.
 */
package oracle.sysman.ccr.gcharvester.gcontext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.sysman.ccr.collector.gcontext.GCContext;
import oracle.sysman.ccr.collector.gcontext.GCContextList;
import oracle.sysman.ccr.collector.gcontext.GCContextManager;
import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.registration.RegistrationDAO;
import oracle.sysman.ccr.gcharvester.registration.RegistrationDO;
import oracle.sysman.ccr.gcharvester.registration.RegistrationUtil;
import oracle.sysman.ccr.gcharvester.ti.common.HarvesterTargetProperies;
import oracle.sysman.ccr.gcharvester.util.GCVersion;

public class GCContextFactory {

  /**
   * @param targetName
   * @param targetType
   * @param gcHostName
   * @param gcOracleHome
   * @param ocmTargetType
   * @param hostName
   * @param oracleHome
   * @param isFakeOH
   * @param isFakeHost
   * @param forceUpload
   * @param connection
   * @throws HarvesterException
   */
  public static GCContextList getGCContext(String targetName,
                                         String targetType,
                                         String gcHostName,
                                         String gcOracleHome,
                                         String ocmTargetType,
                                         String hostName,
                                         String oracleHome,
                                         boolean isFakeOH,
                                         boolean isFakeHost,
                                         boolean forceUpload,
                                         Connection connection) throws HarvesterException {

    List list;
    GCContext gcContext;

    // Pre-11.2 GC does no registration lookup, so identity comes from the collector's own
    // configuration through GCContextSimple.
    if( GCVersion.pre11_2GC() ) {                 // Pre 11.2 GC
      gcContext = new GCContextSimple(forceUpload);
      list = new ArrayList();
      list.add(gcContext);

      return new GCContextList(list);
    }

    // ocmTargetType must be non-null here. A host may hold several registrations, so the host path
    // can return more than one context.
    if( ocmTargetType.equals("host") ) {
      list = getContextListForHost(hostName, forceUpload, connection);

      return new GCContextList(list);
    }

    // These two stay false and null unless an existing registration for this target has a
    // different stored home or host.
    boolean outOfPlaceUpgrade = false;
    Map outOfPlaceUpgradeProps = null;

    RegistrationDO regrDO = RegistrationDAO.getRegrForTarget(targetName, targetType, connection);

    if( regrDO != null ) {
      String oracleHomeOld = regrDO.getOracleHome();
      String hostNameOld   = regrDO.getHostName();

      // Detection needs both stored values non-null. Example: stored home /u01/a, new home /u01/b,
      // same host gives a map holding only OLD_ORACLE_CONFIG_HOME, and the old home is kept as its
      // value.
      if( (oracleHomeOld != null) && (hostNameOld != null) &&
         (!oracleHomeOld.equals(oracleHome) || !hostNameOld.equals(hostName)) ) {

        outOfPlaceUpgrade = true;
        outOfPlaceUpgradeProps = new HashMap();

        if( !oracleHomeOld.equals(oracleHome) ) {
          outOfPlaceUpgradeProps.put("OLD_ORACLE_CONFIG_HOME", oracleHomeOld);
        }
        if( !hostNameOld.equals(hostName) ) {
          outOfPlaceUpgradeProps.put(HarvesterTargetProperies.OLD_HOST_PROP, hostNameOld);
        }

        // Out of place upgrade
        regrDO = RegistrationDAO.performOutOfPlaceUpgrade(regrDO, targetName, targetType,
                                               hostName, oracleHome, 
                                               gcHostName, gcOracleHome,
                                               isFakeOH, isFakeHost, 
                                               connection);
      }
    } else {
      // The target has no registration yet, so an existing one for the same host and Oracle home
      // is looked up and reused by attaching the target to it.
      regrDO = RegistrationDAO.getRegrForHostAndOracleHome(hostName, oracleHome, "NONE", connection);

      if( regrDO != null ) {
        RegistrationDAO.addTargetToRegr(regrDO, targetName, targetType, connection);
      } else {                                               // Proxy registration
        // With no match at all, a proxy registration is built from the host, home and GC values,
        // then inserted together with the target.
        regrDO = RegistrationDO.getProxyRegrInstance(hostName, oracleHome, gcHostName, gcOracleHome, 
                                            isFakeOH, isFakeHost, connection);
        RegistrationDAO.insertRegistrationWithTarget(regrDO, targetName, targetType, connection);
      }
    }
 
    // failOnFake is false, so a PENDING_FAKE registration is repaired using this host and home
    // instead of failing. PENDING or PENDING_FULL still throws before any context is built.
    regrDO = GCContextFactory.performRegistrationIfRequired(regrDO, hostName, oracleHome, 
                                                            isFakeOH, isFakeHost, false, connection);

    gcContext = new GCContextImpl(regrDO, forceUpload, outOfPlaceUpgrade, outOfPlaceUpgradeProps, connection);
    list = new ArrayList();
    list.add(gcContext);

    return new GCContextList(list);
  }

  /**
   * Installs an OCContextImpl as the sole and current context, so later uploads report source "OC"
   * without any registration lookup.
   */
  public static void setOPCenterContext() {
   
    List list = new ArrayList();
    OCContextImpl gcContextImpl = new OCContextImpl();
    list.add(gcContextImpl);

    GCContextList gcContextList = new GCContextList(list);
    gcContextList.setCurrentGCContext(gcContextImpl);

    GCContextManager.setGCContext(gcContextList);
  }

  /**
   * Same as setOPCenterContext but with STContextImpl, which reports source "ST".
   */
  public static void setSTImporterContext() {
   
    List list = new ArrayList();
    STContextImpl gcContextImpl = new STContextImpl();
    list.add(gcContextImpl);

    GCContextList gcContextList = new GCContextList(list);
    gcContextList.setCurrentGCContext(gcContextImpl);

    GCContextManager.setGCContext(gcContextList);
  }

  /**
   * Returns one context per distinct org id among the host's registrations, in iteration order.
   * When the host has no registrations, it returns a single proxy context.
   */
  private static List getContextListForHost(String hostName,
                                            boolean forceUpload,
                                            Connection connection) throws HarvesterException {
  
    List regDOList  = RegistrationDAO.getRegsForHost(hostName, connection);
    List list       = new ArrayList();
    Map  processedOrgIds = new HashMap();

    // A null or empty result means nothing is registered on the host. A proxy registration with
    // "N/A" homes and the host itself as GC host stands in.
    if( (regDOList == null) || regDOList.isEmpty() ) {      // Proxy Registration
      RegistrationDO regrDO = RegistrationDO.getProxyRegrInstance(hostName, "N/A", hostName, "N/A", 
                                                                  false, false, connection);
      list.add(new GCContextImpl(regrDO, forceUpload, false, null, connection));
    } else {
      RegistrationDO regrDO;
      for(Iterator i = regDOList.iterator(); i.hasNext(); ) {
        // The status check runs on every registration, duplicates included, with failOnFake true.
        // One PENDING, PENDING_FULL or PENDING_FAKE registration aborts the whole host with an
        // exception.
        regrDO = GCContextFactory.performRegistrationIfRequired((RegistrationDO)i.next(), connection);
    
        String orgId = regrDO.getOrgId();
        // Example: registrations with org ids A, B, A yield two contexts, built from the first A
        // registration and from B.
        if( processedOrgIds.get(orgId) == null ) {
          list.add(new GCContextImpl(regrDO, forceUpload, false, null, connection));
          processedOrgIds.put(orgId, "true");
        }
      }
    }

    return list;
  }

  /**
   * Host-path overload: there is no host or home to repair a fake registration with, so failOnFake
   * is true.
   */
  private static RegistrationDO performRegistrationIfRequired(RegistrationDO regrDO,
                                            Connection connection) throws HarvesterException {
    return performRegistrationIfRequired(regrDO, null, null, false, false, true, connection);
  }

  /**
   * Resolves the registration status. PENDING and PENDING_FULL throw. PENDING2 registers in this
   * thread and returns the same object. PENDING_FAKE either throws, when failOnFake is set, or
   * returns the repaired registration. Null or any other status returns regrDO unchanged.
   */
  private static RegistrationDO performRegistrationIfRequired(RegistrationDO regrDO,
                                            String hostName,
                                            String oracleHome,
                                            boolean isFakeOH,
                                            boolean isFakeHost,
                                            boolean failOnFake,
                                            Connection connection) throws HarvesterException {

    String statRegr = regrDO.getRegrStat();

    RegistrationDO regrDOFixed = regrDO;

    // if in PENDING, registeration is in-progress by another thread
    //
    if( statRegr != null && (statRegr.equals("PENDING") || statRegr.equals("PENDING_FULL")) ) {

      throw new HarvesterException("Registration in PENDING status for Host:" + regrDO.getHostName() + 
                                   ", OracleHome:" + regrDO.getOracleHome());
    }

    // if in PENDING2, no other thread processing this registration,
    // this thread will perform the registration
    //
    if( statRegr != null && statRegr.equals("PENDING2") ) {
      // regrDOFixed still refers to regrDO, so the caller receives this same object after
      // registration.
      RegistrationUtil.performRegistration(regrDO, connection);
    }

    // if in PENDING_FAKE, Harvester will try to fix the registration and
    // send data to the actual registration within discovered host
    //
    if( statRegr != null && statRegr.equals("PENDING_FAKE") ) {
      if( failOnFake ) {   // For host based. Do not process these
        throw new HarvesterException("Cannot process this host as we cannot process some" + 
                                     " of the fake registeration");
      }
      // The repaired registration, not the fake one, becomes the return value, so the context
      // uploads under the actual discovered host.
      regrDOFixed = RegistrationUtil.fixFakeRegistration(regrDO, hostName, oracleHome, 
                                                         isFakeOH, isFakeHost, connection);
    }

    return regrDOFixed;
  }
}
