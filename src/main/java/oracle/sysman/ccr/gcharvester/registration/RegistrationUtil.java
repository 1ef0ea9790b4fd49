/*
 * Keeps a default registration, and the registrations of harvested target homes, in step with the
 * repository tables and a remote registration endpoint. processGCDefaultRegistration is the main
 * entry point. It reads the repository connect descriptor from the servlet context and loads or
 * creates the default registration. It re-registers when the URL has changed, when a deletion is
 * pending or when the collector configuration differs, and then applies the client actions fetched
 * from the endpoint. Each successful endpoint call stores the returned client key through
 * SecurityUtil, writes the row through RegistrationDAO and then deletes the previous key. The
 * default registration GUID is cached in a static field that target-home registration also sends,
 * so it is null until processGCDefaultRegistration has set it.
 */
package oracle.sysman.ccr.gcharvester.registration;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.collector.util.Hostname;
import oracle.sysman.ccr.collector.util.UplinkSystemConfig;
import oracle.sysman.ccr.common.Config;
import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.util.HarvesterUtil;
import oracle.sysman.ccr.gcharvester.util.NetworkUtil;
import oracle.sysman.ccr.gcharvester.util.SecurityUtil;
import oracle.sysman.ccr.netmgr.HarvesterClientAction;
import oracle.sysman.ccr.netmgr.NetworkException;
import oracle.sysman.ccr.netmgr.OCMEndPoint;
import oracle.sysman.ccr.netmgr.RegistrationKeyDoc;

import org.apache.log4j.Category;

public class RegistrationUtil 
{
	/**
	 * Config-home value written into the default registration row built by
	 * performDefaultRegistration.
	 */
	private static final String DEFAULT_OCH = "NONE";
	/**
	 * Cached default registration GUID, shared by every caller and set only inside
	 * processGCDefaultRegistration. Once it is set, the database lookup and the URL comparison are
	 * skipped for the life of the loaded class. It is volatile, so a value written by one thread
	 * is seen by the others.
	 */
	private static volatile String sGCRegistrationGuid = null;
	
	private static final Category sLog = Category.getInstance(RegistrationUtil.class.getName());
	
	public static void processGCDefaultRegistration(Connection emrepoConn, ServletContext servletCtx) throws HarvesterException
	{
		if(sLog.isDebugEnabled())
		{
			sLog.debug("Inside processGCDefaultRegistration to check for default registration");
		}
		
		// The connect descriptor is the repository URL sent with every default registration. A
		// missing URL stops the call before any database or network work.
		String repoURL = RegistrationUtil.getRepoUrl(servletCtx);
		
		if(repoURL == null)
		{
			throw new HarvesterException("Repository URL not present in the servlet contxt");
		}
		
		if(sGCRegistrationGuid == null)
		{
			String gcRegGuid = RegistrationDAO.gcRegrGuid(emrepoConn);
			
			if(sLog.isDebugEnabled())
			{
				sLog.debug("sGCRegistrationGuid is null. Either first Harvester run for 11.2+ or running after OMS restart");
				sLog.debug("repoURL: "+repoURL);
				sLog.debug("gcRegGuid: "+gcRegGuid);
			}
			
			//first 11.2+ registration. 
			if(gcRegGuid == null)
			{
				//No entry. trigger default registration from ocmserver.
				gcRegGuid = RegistrationUtil.performDefaultRegistration(repoURL,emrepoConn);
			}
			else
			{
				// A default row already exists, so compare the URL stored with it against the
				// current one.
				String defRegrRepoURL = RegistrationDAO.getRepoUrl(emrepoConn);
				
				if(defRegrRepoURL == null)
				{
					throw new HarvesterException("Repository URL null in the GC Harvester table");
				}
				
				// The comparison is an exact string match, so any difference triggers a
				// re-registration. It passes no CSI and no cipher text, so
				// performDefaultReRegistration falls back to the stored cipher text and the stored
				// auth state.
				if(!defRegrRepoURL.equals(repoURL))
				{
					//repository URL changed. Trigger default re-registration. 
					RegistrationUtil.performDefaultReRegistration(repoURL,emrepoConn,null,null,null,false);
				}	
			}
			
			// On a first registration this is the GUID returned by the endpoint; otherwise it is
			// the stored one, even after a URL re-registration.
			sGCRegistrationGuid = gcRegGuid;
		}
		
		//check if default registration deletion has been requested
		boolean defRegrPending = RegistrationUtil.pendingDefaultReg(emrepoConn);
		
		// These checks run on every call, not only on the first pass.
		if(defRegrPending)
		{
			//Trigger default re-registration. 
			RegistrationUtil.performDefaultReRegistration(repoURL,emrepoConn,null,null,null,false);
		}
		
		Config config = UplinkSystemConfig.getInstance();
		// Compares the collector configuration with the stored default row; see
		// resyncWithOCMCollector.
		boolean resyncWithOCMCollector = RegistrationUtil.resyncWithOCMCollector(emrepoConn);
		
		if(resyncWithOCMCollector)
		{
			String emailAddress = config.getProperty("ccr.metalink_email.address");
			String cipherTxt = config.getProperty("ccr.registration_ct");
			
			// Passing the cipher text forces csi mode in the re-registration, and the email
			// overwrites the stored one when present. The resync signal is cleared only after the
			// re-registration returns, so if it throws, the next run tries again.
			if(cipherTxt != null)
			{
				//trigger default re-registration
				RegistrationUtil.performDefaultReRegistration(repoURL,emrepoConn,null,cipherTxt,emailAddress,false);
				
				//after re-sync - clear the resync signal
				RegistrationDAO.clearResyncWithOCMSignal(emrepoConn);
			}
		}
		
		//now check if Harvester Resync has been flagged by OCMServer. 
		RegistrationUtil.performHarvesterSyncUp(sGCRegistrationGuid,emrepoConn,servletCtx);
	}
	
	/**
	 * Pass-through to the DAO; this class adds nothing to it.
	 */
	public static void processPendingRegistrations(Connection emrepoConn) throws HarvesterException
	{
		RegistrationDAO.processPendingRegistrations(emrepoConn);
	}
	
	/**
	 * Looks up any registration already recorded for the given host and home with config home
	 * "NONE". If one exists with a different id, the DAO reconciles the two, and the existing
	 * row's status picks the next step: PENDING throws after the DAO call has run, PENDING2
	 * registers rdo as RGSTRD, and any other value, null included, registers it as PENDING_FULL.
	 * Otherwise rdo takes the given host, home and flags and is registered. The method returns the
	 * existing row in the first case and rdo in the second.
	 */
	public static RegistrationDO fixFakeRegistration(RegistrationDO rdo,String hostName,String oracleHome,boolean isFakeOH,boolean isFakeHost,Connection emrepoConn) throws HarvesterException
	{
		RegistrationDO existingRegr = RegistrationDAO.getRegrForHostAndOracleHome(hostName,oracleHome,"NONE",emrepoConn);
		
		if(existingRegr != null && existingRegr.getRegrId() != rdo.getRegrId())
		{
			String regrStat = existingRegr.getRegrStat();
			
			boolean isRegrComplete = true;

			// A null status counts as complete, the same as any status other than the two pending
			// values.
			if(regrStat != null && (regrStat.equals("PENDING") || regrStat.equals("PENDING2")))
			{
				//not complete
				isRegrComplete = false;
			}
			
			//Need to delete this registration and retrigger registration for passed in rdo object.
			RegistrationDAO.fixFakeRegistration(rdo,existingRegr,isRegrComplete,emrepoConn);
			
			//existing registration still "PENDING"
			if("PENDING".equals(regrStat))
			{
				// The DAO reconciliation above has already run when this is thrown.
				throw new HarvesterException(new StringBuffer().append("Pending registration for oracle home: ").append(oracleHome).append(",host: ").append(hostName).toString());
			}
			
			//else re-trigger the registration through ocmservlet
			if("PENDING2".equals(regrStat))
			{
				performRegistration(rdo,emrepoConn);
			}
			else
			{
				//PENDING_FULL
				performRegistration(rdo,"PENDING_FULL",emrepoConn);
			}		 
		}
		else
		{
			// No conflicting row exists, so the passed object itself becomes the registration that
			// is sent and returned.
			rdo.setHostName(hostName);
			rdo.setOracleHome(oracleHome);
			rdo.setIsFakeHost(isFakeHost);
			rdo.setIsFakeOH(isFakeOH);
			existingRegr = rdo;
			performRegistration(rdo,emrepoConn);
		}		
		
		return existingRegr;
	}
	
	/**
	 * The usual status written after a successful target-home registration.
	 */
	public static void performRegistration(RegistrationDO rdo,Connection emrepoConn) throws HarvesterException
	{
		RegistrationUtil.performRegistration(rdo, "RGSTRD", emrepoConn);
	}
	
	private static boolean pendingDefaultReg(Connection emrepoConn) throws HarvesterException
	{
		//check if registration delete for default registration pending.
		return RegistrationDAO.isDefaultRegPending(emrepoConn);
	}
	
	/**
	 * Decides whether the collector configuration calls for a default re-registration. A null or
	 * "anon" mode never does. Example: with mode "csi" and a stored anonymous row the result is
	 * true. With mode "email", a stored auth row and config email "A@x" against stored "a@x", the
	 * result is false, because the match ignores case.
	 */
	private static boolean resyncWithOCMCollector(Connection emrepoConn) throws HarvesterException
	{
		boolean resyncWithOCMCollector = false;
		// Expects the default row to exist; processGCDefaultRegistration creates it on the first
		// pass before calling this.
		RegistrationDO oldRdo = RegistrationDAO.getDefaultRegr(emrepoConn);
		Config config = UplinkSystemConfig.getInstance();
		String regisMode =    config.getProperty("ccr.registration_mode");
		String metalinkEmailFromOCM = config.getProperty("ccr.metalink_email.address");
		String csiFromOCM = config.getProperty("ccr.support_id");
		String metalinkEmailFromGC = oldRdo.getMetalinkId();
		String csiFromGC = oldRdo.getCsi();
		
		if(sLog.isDebugEnabled())
		{
			sLog.debug("Harvester: resyncWithOCMCollector regisMode: "+ regisMode);
			sLog.debug("Harvester: resyncWithOCMCollector metalinkEmailFromOCM: "+ metalinkEmailFromOCM);
			sLog.debug("Harvester: resyncWithOCMCollector csiFromOCM: "+ csiFromOCM);
			sLog.debug("Harvester: resyncWithOCMCollector metalinkEmailFromGC: "+ metalinkEmailFromGC);
			sLog.debug("Harvester: resyncWithOCMCollector csiFromGC: "+ csiFromGC);
		}
		
		//no resync when the mode is missing or anonymous
		if(regisMode != null && !regisMode.equals("anon"))
		{
			// A stored anonymous registration is upgraded whenever the configured mode is
			// authenticated. With a unique CSI in csi mode, only a changed CSI triggers a resync.
			if(!oldRdo.isAuth())
			{
				//means GC is previously anon registered
				resyncWithOCMCollector = true;
			}
			else if(oldRdo.isAuth() && !oldRdo.isUniqueCSI())
			{
				//means GC is previously registered with non unique CSI.
				if(regisMode.equals("email"))
				{
					//compare email id
					if(metalinkEmailFromOCM != null)
					{
						// A missing configured email never triggers a resync; only a differing one
						// does.
						if(!metalinkEmailFromOCM.equalsIgnoreCase(metalinkEmailFromGC))
						{
							//trigger default re-registration
							resyncWithOCMCollector = true;
						}
					}
				}
				else 
				{
					//CSI
					//trigger resync.
					resyncWithOCMCollector = true;
				}
			}
			else
			{
				//means GC is previously registered with Unique CSI.
				if(regisMode.equals("email"))
				{
					//compare email id
					if(metalinkEmailFromOCM != null)
					{
						if(!metalinkEmailFromOCM.equalsIgnoreCase(metalinkEmailFromGC))
						{
							//trigger default re-registration
							resyncWithOCMCollector = true;
						}
					}
				}
				else if(!csiFromOCM.equals(csiFromGC))
				{
					//CSI changed
					resyncWithOCMCollector = true;
				}
			}
		}
		
		if(sLog.isDebugEnabled())
		{
			sLog.debug("Harvester: resyncWithOCMCollector returning: "+ resyncWithOCMCollector);
		}
		
		return resyncWithOCMCollector;
	}
	
	/**
	 * Fetches the pending client actions for the default GUID; a network failure is logged and
	 * rethrown as a HarvesterException. Each target-home action is applied immediately through the
	 * DAO. Default-type actions are only remembered, and the last one in the list is applied after
	 * the loop.
	 */
	private static void performHarvesterSyncUp(String gcGuid,Connection emrepoConn,ServletContext servletCtx) throws HarvesterException
	{
		HarvesterClientAction defaultAction = null;
		
		OCMEndPoint ocmEndPoint = NetworkUtil.ocmEndPoint();
		List actions = null;
		try
		{
			actions = ocmEndPoint.getHarvesterClientActions(gcGuid);
		}
		catch(NetworkException ne)
		{
			HarvesterUtil.logErrorMessage(sLog,ne, "Error during performHarvesterSyncUp");
			throw new HarvesterException("Error during performHarvesterSyncUp", ne);
		}
		
		if(actions != null)
		{
			Iterator it = actions.iterator();
			
			while(it.hasNext())
			{
				HarvesterClientAction hcaObj = (HarvesterClientAction)it.next();
				if(sLog.isDebugEnabled())
				{
					// The cipher text is masked in the log and shown only as present or null.
					sLog.debug("Processing HarvesterClientAction object: type: " + hcaObj.getRegistrationType() + ", host: "+ hcaObj.getHost()
							+ ", Home: "+ hcaObj.getHome() + ", OCH: "+hcaObj.getConfigHome() + ", CSI: "+ hcaObj.getCSI() + ", Cipher Text: "+ (hcaObj.getCipherText() == null ? null : "****"));
				}
				if(hcaObj.getRegistrationType().equals("GC_HARVESTER_DEFAULT"))
				{
					//save it for later processing
					defaultAction = hcaObj;
				}
				else
				{
					//harvested_target_home registration
					RegistrationDAO.processReSyncSignal(hcaObj.getHost(),hcaObj.getHome(),hcaObj.getConfigHome(),hcaObj.getCSI(),hcaObj.getCipherText(),emrepoConn);
				}
			}
			
			// The action's CSI and cipher text are passed in, so the re-registration runs in csi
			// mode with auth set.
			if(defaultAction != null)
			{
				String repoURL = RegistrationUtil.getRepoUrl(servletCtx);
				//trigger default reregistration
				RegistrationUtil.performDefaultReRegistration(repoURL,emrepoConn,defaultAction.getCSI(),defaultAction.getCipherText(),null,false);
			}
		}
	}
	
	/**
	 * Fails unless both the stored cipher text and the CSI are present. On success it stores the
	 * new client key as secure info, marks the row authenticated with the returned org id and
	 * unique-CSI flag, and sets the given status. The old key is deleted only after the row points
	 * at the new one.
	 */
	private static void performRegistration(RegistrationDO rdo,String regrStatus,Connection emrepoConn) throws HarvesterException
	{
		String cipherTxt = RegistrationDAO.getCipherTxt(rdo,emrepoConn);
		
		if(cipherTxt != null && rdo.getCsi() != null)
		{
			//Need to trigger registration for the target home
			RegistrationKeyDoc registrationKey = RegistrationUtil.registerTargetHomeWithCCR(rdo.getHostName(),rdo.getOracleHome(),cipherTxt);
				
			//registration successful. Now update the registration
			String oldClientKey = rdo.getClientKey();
			String clientKey = registrationKey.getKey();
			String orgId = registrationKey.getGCID();
			boolean uniqueCSI = registrationKey.holdsUniqueCSI();
			
			//store the clientKey as secure info.
			String clientKeyId = SecurityUtil.insertSecureInfo(clientKey,emrepoConn);
			rdo.setClientKey(clientKeyId);
			rdo.setOrgId(orgId);
			rdo.setIsuniqueCSI(uniqueCSI);
			rdo.setIsAuth(true);
			rdo.setRegrStat(regrStatus);
			RegistrationDAO.updateRegistration(rdo,emrepoConn);
			
			// A first registration has no previous key to delete.
			if(oldClientKey != null)
			{
				//delete old secure credential
				SecurityUtil.deleteSecureInfo(oldClientKey,emrepoConn);
			}
		}
		else
		{
			throw new HarvesterException("Cipher text or/and CSI is/are null for PENDING registration.");
		}
	}
	
	//default registration helper methods
	private static String getRepoUrl(ServletContext sc)
	{
		// Servlet context attribute holding the repository connect descriptor; returns null when
		// it is absent.
		return (String)sc.getAttribute("oracle.sysman.eml.mntr.emdRepConnectDescriptor");
	}
	
	/**
	 * First-time default registration from the collector configuration. A null mode fails, email
	 * mode needs both the email and the cipher text, and csi mode needs the cipher text. Other
	 * modes, such as anon, pass without checks. The new row is inserted with the repository URL
	 * and the cipher text, and the plain GUID is returned for caching.
	 */
	private static String performDefaultRegistration(String repoURL,Connection emrepoConn) throws HarvesterException
	{
		String hostName = Hostname.getHostname();
		String oracleHome = Collector.getOracleHome();
		Config config = UplinkSystemConfig.getInstance();
		String registrationMode =         config.getProperty("ccr.registration_mode");		
		String metalinkEmail =            config.getProperty("ccr.metalink_email.address");
		String cipherTxt =              config.getProperty("ccr.registration_ct");
		
		if(sLog.isDebugEnabled())
		{
			sLog.debug("Inside performDefaultRegistration");
			sLog.debug("hostName: "+hostName);
			sLog.debug("oracle home: "+oracleHome);
			sLog.debug("strRegistrationMethod: "+registrationMode);
			sLog.debug("metalinkEmail: "+metalinkEmail);
			sLog.debug("cipherTxt: "+(cipherTxt == null ? null : "****"));
		}
		
		String csi = null;
		
		if(registrationMode == null)
		{
			String errMsg = "ccr.registration_mode is null in ccr.properties.";
			sLog.error("GC OCM Harvester: "+ errMsg);
			throw new HarvesterException(errMsg);
		}
		else
		{
			if(registrationMode.equals("email"))
			{
				if((metalinkEmail == null) || (cipherTxt == null))
				{
					String errMsg = "ccr.metalink_email.address or/and ccr.registration_ct is/are null with email registration.";
					sLog.error("GC OCM Harvester: "+ errMsg);
					throw new HarvesterException(errMsg);
				}
			}
			else if(registrationMode.equals("csi"))
			{
				if(cipherTxt == null)
				{
					String errMsg = "ccr.registration_ct is null with csi registration.";
					sLog.error("GC OCM Harvester: "+ errMsg);
					throw new HarvesterException(errMsg);
				}
			}
		}
		
		// The org id and client key are null here, so the anonymous path uses the email-based
		// first-registration call.
		RegistrationKeyDoc registrationKey = RegistrationUtil.registerDefaultWithCCR(registrationMode,hostName,oracleHome,metalinkEmail,cipherTxt,repoURL,null,null,false);
		String clientKey = registrationKey.getKey();
		String orgId = registrationKey.getGCID();
		boolean uniqueCSI = registrationKey.holdsUniqueCSI();
		String gcGuid = registrationKey.getGcRegGuid();
		
		String regDocCsi = registrationKey.getCSI();
		csi = regDocCsi;
		
		// An empty CSI from the key document is stored as null: "" becomes null, while "123" stays
		// as it is.
		if(csi != null)
		{
			if(csi.equals(""))
			{
				csi = null;
			}
		}
		
		if(sLog.isDebugEnabled())
		{
			sLog.debug("clientKey: "+(clientKey == null ? null : "****"));
			sLog.debug("orgId: "+orgId);
			sLog.debug("uniqueCSI: "+uniqueCSI);
			sLog.debug("gcGuid: "+gcGuid);
			sLog.debug("regDoc csi: "+regDocCsi);
		}
		
		// Both the client key and the GUID are kept as secure-info ids; the caller still receives
		// the GUID itself.
		RegistrationDO rdo = RegistrationDO.getDefaultRegrInstance(registrationMode, hostName, oracleHome, DEFAULT_OCH, metalinkEmail, csi, orgId,SecurityUtil.insertSecureInfo(clientKey,emrepoConn),SecurityUtil.insertSecureInfo(gcGuid,emrepoConn), uniqueCSI);
		
		RegistrationDAO.insertDefaultRegistration(rdo,repoURL,cipherTxt,emrepoConn);
		
		return gcGuid;
	}
	
	/**
	 * Re-registers the existing default row. The mode is chosen as follows: a passed cipher text
	 * gives csi with auth forced on and a new secure cipher-text id. Otherwise the stored cipher
	 * text is used, and an auth row with a CSI gives csi, an auth row without one gives email, and
	 * an anonymous row gives anon. The email replaces the stored one only when it is passed.
	 */
	private static void performDefaultReRegistration(String repoURL,Connection emrepoConn,String csi,String cipherTxtPassedParam,String metalinkEmailParam,boolean saveExisting) throws HarvesterException
	{
		RegistrationDO oldRdo = RegistrationDAO.getDefaultRegr(emrepoConn);
		String regisMode = null;
		String cipherTxtId = null;
		String keyDocCsi = null;
		
		boolean auth = oldRdo.isAuth();
		String cipherTxt = null;
		
		regisMode = "email";			
		cipherTxtId = oldRdo.getCipherTxtId();
		
		if(cipherTxtPassedParam != null)
		{
			cipherTxt = cipherTxtPassedParam;
			regisMode = "csi";
			// The passed cipher text becomes a new secure entry, and its id replaces the stored id
			// on the row.
			cipherTxtId = SecurityUtil.insertSecureInfo(cipherTxtPassedParam,emrepoConn);
			auth = true;
		}
		else
		{					
			cipherTxt = RegistrationDAO.getCipherTxtForDefaultReg(emrepoConn);
			
			if(auth)
			{
				//auth
				String existingCSI = oldRdo.getCsi();
				
				if(existingCSI != null)
					regisMode = "csi";
			}
			else
			{
				//anon
				regisMode = "anon";
			}
		}
		
		String oldClientKey = oldRdo.getClientKey();
		// The stored client key is decrypted so that an anonymous re-registration can send it
		// together with the stored org id.
		String clientKey = SecurityUtil.getSecureInfo(oldClientKey,emrepoConn);
		RegistrationKeyDoc keyDoc = RegistrationUtil.registerDefaultWithCCR(regisMode,oldRdo.getHostName(),oldRdo.getOracleHome(),oldRdo.getMetalinkId(),cipherTxt,repoURL,oldRdo.getOrgId(),clientKey,saveExisting);
		clientKey = keyDoc.getKey();
		
		//store the new client key as secure info
		String clientKeyId = SecurityUtil.insertSecureInfo(clientKey,emrepoConn);
		String orgId = keyDoc.getGCID();
		boolean isUniqueCSI = keyDoc.holdsUniqueCSI();
		keyDocCsi = keyDoc.getCSI();
		
		// Changes go on a copy, so the DAO receives both the old and the new state; the old client
		// key is deleted only after that update.
		RegistrationDO newDO = RegistrationDO.copyObject(oldRdo);
		
		newDO.setClientKey(clientKeyId);
		newDO.setOrgId(orgId);
		newDO.setIsuniqueCSI(isUniqueCSI);
		newDO.setIsAuth(auth);
		newDO.setCsi(keyDocCsi);
		newDO.setCipherTxtId(cipherTxtId);
		newDO.setRegrStat("RGSTRD");
		if(metalinkEmailParam != null)
			newDO.setMetalinkId(metalinkEmailParam);
		
		//update the table
		RegistrationDAO.updateDefaultRegistration(newDO,oldRdo,repoURL,emrepoConn);
		
		//delete old
		SecurityUtil.deleteSecureInfo(oldClientKey,emrepoConn);
	}

	/**
	 * Anonymous mode re-registers when both the client key and the org id are present, and
	 * otherwise registers anew with the email. Email and csi modes both use the cipher-text call.
	 * Network errors are logged and wrapped in a HarvesterException.
	 */
	private static RegistrationKeyDoc registerDefaultWithCCR(String registrationMode,String hostName,String oracleHome,String metalinkEmail,String cipherTxt,String repoURL,String orgId,String clientKey,boolean registerWithOCMCollector) throws HarvesterException
	{
		if(sLog.isDebugEnabled())
		{
			sLog.debug("Inside registerDefaultWithCCR");
			sLog.debug("regMethod: "+registrationMode);
			sLog.debug("hostName: "+hostName);
			sLog.debug("oracleHome: "+oracleHome);
			sLog.debug("email: "+metalinkEmail);
			sLog.debug("cipherTxt: "+(cipherTxt == null ? null : "****"));
			sLog.debug("repoURL: "+repoURL);
			sLog.debug("orgId: "+orgId);
			sLog.debug("clientId: "+(clientKey == null ? null : "****"));			
		}
		
		RegistrationKeyDoc registrationKey = null;
		OCMEndPoint ocmEndPoint = NetworkUtil.ocmEndPoint();
		
		try
		{
			if(registrationMode.equals("anon"))
			{
				if(sLog.isDebugEnabled())
				{
					sLog.debug("Triggering Anonymous registrations");		
				}
				if(clientKey != null && orgId != null)
				{
					//re-register
					registrationKey = ocmEndPoint.registerGcHarvesterDefaultAnonymous(clientKey,orgId,hostName,oracleHome,repoURL);
				}
				else
				{
					registrationKey = ocmEndPoint.registerGcHarvesterDefaultAnonymous(metalinkEmail,hostName,oracleHome,repoURL);
				}
			}
			else
			{
				if(sLog.isDebugEnabled())
				{
					sLog.debug("Triggering Auth registrations");		
				}
				//email/csi flow
				registrationKey = ocmEndPoint.registerGcHarvesterDefault(cipherTxt,hostName,oracleHome,repoURL);
			}
		}catch(NetworkException ne)
		{
			HarvesterUtil.logErrorMessage(sLog,ne, "Error during gc registration");
			throw new HarvesterException("Error during GC registration", ne);
		}
		
		return registrationKey;
	}
	
	/**
	 * Registers one target home using the cipher text and the cached default GUID.
	 */
	private static RegistrationKeyDoc registerTargetHomeWithCCR(String hostName,String oracleHome,String cipherTxt) throws HarvesterException
	{
		if(sLog.isDebugEnabled())
		{
			sLog.debug("Inside registerTargetHomeWithCCR");
			sLog.debug("hostName: "+hostName);
			sLog.debug("oracleHome: "+oracleHome);
			sLog.debug("cipherTxt: "+(cipherTxt == null ? null : "****"));
		}
		
		RegistrationKeyDoc registrationKey = null;
		OCMEndPoint ocmEndPoint = NetworkUtil.ocmEndPoint();
		
		try
		{
			// Sends whatever the cached GUID holds at the time, which is null before any default
			// registration has been processed.
			registrationKey = ocmEndPoint.registerGcHarvestedTargetHome(cipherTxt,hostName,oracleHome,sGCRegistrationGuid);
		}catch(NetworkException ne)
		{
			HarvesterUtil.logErrorMessage(sLog,ne, "Error during gc registration");
			throw new HarvesterException("Error during GC registration", ne);
		}
		
		return registrationKey;
	}
}
