/*
 * A context with no registration behind it. Identity is read on each call from the local collector
 * install: Collector homes, Hostname and the SecurityMgr's org id and authentication key. It
 * always reports proxy, registration id 0 and no out-of-place upgrade. It serves pre-11.2 GC
 * harvesting and is the base for the OC and ST contexts.
 */
package oracle.sysman.ccr.gcharvester.gcontext;

import java.util.Map;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.collector.gcontext.GCContext;
import oracle.sysman.ccr.collector.security.AnonAuthenticationKey;
import oracle.sysman.ccr.collector.security.AuthenticationFailure;
import oracle.sysman.ccr.collector.security.AuthenticationKey;
import oracle.sysman.ccr.collector.security.CSIAuthenticationKey;
import oracle.sysman.ccr.collector.security.CSIV2AuthenticationKey;
import oracle.sysman.ccr.collector.security.EmailAuthenticationKey;
import oracle.sysman.ccr.collector.security.SecurityMgr;
import oracle.sysman.ccr.collector.util.Hostname;

public class GCContextSimple implements GCContext
{
  /**
   * Stays false when the no-argument constructor is used.
   */
  private boolean gcUpload = false;

  public GCContextSimple(boolean isGCUpload) {
    this.gcUpload = isGCUpload;
  }

  public GCContextSimple() {
  }

  public String getOracleHome() {
    return Collector.getOracleHome();
  }

  /**
   * @return config home of agent/ascp.
   */
  public String getOracleConfigHome() {
    return Collector.getConfigHome();
  }

  /**
   * @return hostname of target
   */
  public String getHostName() {
    return Hostname.getHostname(); 
  }

  public String getOrgId() {
    SecurityMgr securityMgr = SecurityMgr.getInstance();
    return securityMgr.getCustomerOrgId();
  }


  public boolean isProxy() {
    return true;
  }

  /**
   * Always throws, so callers must not ask this context for a client key.
   */
  public String getClientKey() {
    throw new UnsupportedOperationException("This method is not supported for pre-11.2GC Harvester.");
  }

  /**
   * True only when SecurityMgr yields a key that is neither null nor anonymous. An
   * AuthenticationFailure counts as not authenticated.
   */
  public boolean isAuthenticated() {

    try {
      SecurityMgr securityMgr = SecurityMgr.getInstance();
      AuthenticationKey authKey = securityMgr.getAuthenticationKey();

      if( authKey == null || authKey instanceof AnonAuthenticationKey ) {
        return false;
      }
    } catch( AuthenticationFailure authFailure ) {
      return false;
    }

    return true;
  }

  /**
   * CSI and CSIV2 keys count as unique. An email key counts only if holdsUniqueCSI is true. Null,
   * anonymous and any other key type, or an AuthenticationFailure, give false.
   */
  public boolean hasUniqueCSI() {

    try {
      SecurityMgr securityMgr = SecurityMgr.getInstance();
      AuthenticationKey authKey = securityMgr.getAuthenticationKey();

      if( authKey == null || authKey instanceof AnonAuthenticationKey  ) {
        return false;
      }

      if( authKey instanceof CSIV2AuthenticationKey     ||
          authKey instanceof CSIAuthenticationKey ) {
        return true;
      }

      if( authKey instanceof EmailAuthenticationKey ) {
        if( authKey.holdsUniqueCSI() ) {
          return true;
        } else {
          return false;
        }
      }

      return false;
    } catch( AuthenticationFailure authFailure ) {
      return false;
    }
  }


  public boolean isForceUpload() {
    return gcUpload;
  }

  public String getHarvesterSource() {
    return "GC";
  }

  /**
   * Zero stands for no registration, since this context is never built from one.
   */
  public long getRegistrationId() {
    return 0;
  }

  public boolean isOutOfPlaceUpgrade() {
    return false;
  }

  public Map outOfPlaceUpgradeProps() {
    return null;
  }

}
