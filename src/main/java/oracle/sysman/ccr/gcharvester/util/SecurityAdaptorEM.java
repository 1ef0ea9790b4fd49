package oracle.sysman.ccr.gcharvester.util;

import java.sql.Connection;

import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.emSDK.core.sec.credstore.EMCredentialInfo;
import oracle.sysman.emSDK.core.sec.credstore.EMCredentialObjectFactory;
import oracle.sysman.emSDK.core.sec.credstore.EMCredentialReferenceForCredName;
import oracle.sysman.emSDK.core.sec.credstore.EMCredentialService;
import oracle.sysman.emSDK.core.sec.credstore.types.generic.GenericPassword;
import oracle.sysman.emSDK.sec.authz.EMSecurityContext;
import oracle.sysman.util.jdbc.JDBCUtil;

import org.apache.log4j.Category;

/**
 * Stores, reads and deletes a string as a generic password in the EM credential store, under the
 * GCHarvester stripe and the GCHarvesterRegistration usage.
 */
public class SecurityAdaptorEM implements ISecurityAdaptor
{
    // Initialize Logging ...
    private static final Category sLog = Category.getInstance(SecurityAdaptorEM.class.getName());

    // stripe name
    private static final String STRIPE_NAME = "GCHarvester";

    // Stripe Usage Name
    private static final String STRIPE_USAGE_NAME = "GCHarvesterRegistration";

    /**
     * SecurityUtil creates this class by reflection through newInstance, which needs this public
     * no-argument constructor.
     */
    public SecurityAdaptorEM () {}

    /**
     * Method to insert secure credential info
     *
     * @param  info : info that needs to be secured (encrypted)
     * @return guid : returns the reference to  secured credentials
     */
    public String insertSecureInfo(String info, Connection connection) throws HarvesterException
    {
        EMCredentialService emcs = null;
        String guid  = null;

        try
        {
            emcs = EMSecurityContext.getCredentialService();

            GenericPassword gp = GenericPassword.createGenericPassword(info);

            EMCredentialInfo ci = EMCredentialObjectFactory.createCredentialInfo();
            ci.setStripeName(STRIPE_NAME);
            ci.setStripeUsageName(STRIPE_USAGE_NAME);
            guid = emcs.createCredential(connection, ci, gp);
            if (sLog.isDebugEnabled())
            {
                sLog.debug("Secure Info guid= " + guid);
            }
            // Commits the caller's connection, so any other uncommitted work on it is committed as
            // well.
            connection.commit();

        }
        catch (Exception e)
        {
            String errMsg = "Error in storing the secure data using EM Security framework APIs";
            // On any failure the caller's transaction is rolled back, then the error is rethrown
            // wrapped in HarvesterException.
            JDBCUtil.forceTransactionRollback(connection);
            HarvesterUtil.logErrorMessage(sLog, e, errMsg);
            throw new HarvesterException(errMsg, e);
        }
        return guid;
    }



    /**
     * Method to delete secure credential info
     *
     * @param  guid : reference to credentials that need to be deleted
     */
    public void deleteSecureInfo(String guid, Connection connection) throws HarvesterException
    {
        EMCredentialService emcs = null;

        try
        {
            emcs = EMSecurityContext.getCredentialService();

            emcs.deleteCredential(connection, guid);

            // As with insert, this commit also commits any other pending work on the caller's
            // connection.
            connection.commit();
        }
        catch (Exception e)
        {
            String errMsg = "Error in deleting the secure data with guid (" + guid + ") using EM Security framework APIs";
            JDBCUtil.forceTransactionRollback(connection);
            HarvesterUtil.logErrorMessage(sLog, e, errMsg);
            throw new HarvesterException(errMsg, e);
        }
    }


    /**
     * Method to get the secure credential info (decrypted)
     *
     * @param  guid : reference to decrypted credential info
     *
     * @return Credential info (decrypted)
     */
    public String getSecureInfo(String guid, Connection connection) throws HarvesterException
    {
        EMCredentialService emcs = null;
        String credentialInfo = null;

        EMCredentialReferenceForCredName cr = null;
        GenericPassword gp = null;

        try
        {
            emcs = EMSecurityContext.getCredentialService();

            // Reading does no commit or rollback. A reference or credential of another type raises
            // ClassCastException, which is handled like any other failure.
            cr = (EMCredentialReferenceForCredName) emcs.getCredentialReference(guid);
            gp = (GenericPassword) cr.getCredential();
            credentialInfo = gp.getPassword();
        }
        catch (Exception e)
        {
            String errMsg = "Error in getting the secure data using EM Security framework APIs";
            HarvesterUtil.logErrorMessage(sLog, e, errMsg);
            // a null reference (an anonymous registration's cipher text) has no secure data: null
            if (guid != null)
                throw new HarvesterException(errMsg, e);
        }
        return credentialInfo;
    }
}
