/*
 * Copies a registration's identity into fields at construction; the getters only return those
 * fields and make no further database calls. For a proxy registration, home, host, org id, client
 * key and authentication flags come from the default registration. The registration id and proxy
 * flag always come from the registration passed in. The client key is resolved through
 * SecurityUtil.getSecureInfo with the given connection.
 */
package oracle.sysman.ccr.gcharvester.gcontext;

import java.sql.Connection;
import java.util.Map;

import oracle.sysman.ccr.collector.gcontext.GCContext;
import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.registration.RegistrationDAO;
import oracle.sysman.ccr.gcharvester.registration.RegistrationDO;
import oracle.sysman.ccr.gcharvester.util.SecurityUtil;

class GCContextImpl implements GCContext
{
   private String oracleHome;
   private String oracleConfigHome;
   private String hostName;
   private String orgId;
   private String clientKey;
   private boolean proxy;
   private boolean authenticated;
   private boolean uniqueCSI;
   private long    registrationId;
   private boolean gcForced;
   private boolean outOfPlaceUpgrade;
   /**
    * Holds the map as the caller passed it. The factory passes null whenever no out-of-place
    * upgrade was detected.
    */
   private Map outOfPlaceUpgradeProps;

   /**
    * Initializes GCContextImpl from RegistrationDO for a given target. 
    * For a proxy registration the default registration is used.
    * 
    * @param regrDO Registration information of the target
    * 
    * @throws HarvesterException
    */
   GCContextImpl(RegistrationDO regrDO, boolean gcForced, boolean outOfPlaceUpgrade,
                 Map outOfPlaceUpgradeProps, Connection connection) throws HarvesterException
   {

      RegistrationDO defaultRegrDO = null; 

      // These are read before the proxy switch. A proxy context therefore reports its own
      // registration id, but the default registration's host, home and keys.
      this.registrationId = regrDO.getRegrId();
      this.proxy = regrDO.isProxy();
      this.gcForced = gcForced;

      if( this.proxy ) {
        defaultRegrDO = RegistrationDAO.getDefaultRegr(connection);
      } else {
        defaultRegrDO = regrDO;
      }

      this.oracleHome = defaultRegrDO.getOracleHome();
      this.oracleConfigHome = defaultRegrDO.getOracleConfigHome(); 
      this.hostName = defaultRegrDO.getHostName();
      this.orgId = defaultRegrDO.getOrgId();
      // The stored client key is passed through getSecureInfo before being kept, so getClientKey
      // returns that call's result.
      this.clientKey = SecurityUtil.getSecureInfo(defaultRegrDO.getClientKey(),connection);
      this.authenticated = defaultRegrDO.isAuth();
      this.uniqueCSI = defaultRegrDO.isUniqueCSI();

      this.outOfPlaceUpgrade = outOfPlaceUpgrade;
      this.outOfPlaceUpgradeProps = outOfPlaceUpgradeProps;
   }

   public String getOracleHome()
   {
      return oracleHome;
   }

   public String getOracleConfigHome()
   {
      return oracleConfigHome;
   }

   public String getHostName()
   {
      return hostName;
   }

   public String getOrgId()
   {
      return orgId;
   }

   public String getClientKey()
   {
      return clientKey;
   }

   public boolean isProxy()
   {
      return proxy;
   }

   public boolean isAuthenticated()
   {  
      return authenticated;
   }

   public boolean hasUniqueCSI()
   {
      return uniqueCSI;
   }

   public boolean isForceUpload() {
      return this.gcForced;
   }

   public String getHarvesterSource() {
      return "GC";
   }

   public long getRegistrationId() {
      return this.registrationId;
   }

   public boolean isOutOfPlaceUpgrade() {
      return this.outOfPlaceUpgrade;
   }

   /**
    * Returns the stored reference itself, so it is null when no upgrade was flagged.
    */
   public Map outOfPlaceUpgradeProps() {
     return this.outOfPlaceUpgradeProps;
   }
}
