package oracle.sysman.ccr.gcharvester.util;

import java.sql.Connection;

import oracle.sysman.ccr.gcharvester.HarvesterException;

import org.apache.log4j.Category;

/**
 * Static entry points that hand every call to one lazily created ISecurityAdaptor.
 */
public class SecurityUtil
{
    private volatile static ISecurityAdaptor sSecurityAdaptor = null;

    // Initialize Logging ...
    private static final Category sLog = Category.getInstance(SecurityUtil.class.getName());

    /**
     * Method to insert secure credential info
     *
     * @param  info : info that needs to be secured (encrypted)
     * @return guid : returns the reference to  secured credentials
     */
    public static String insertSecureInfo(String info, Connection conn) throws HarvesterException
    {
        return getSecurityAdaptor().insertSecureInfo(info, conn);
    }

    /**
     * Method to delete secure credential info
     *
     * @param  guid : reference to credentials that need to be deleted
     */
    public static void deleteSecureInfo(String guid, Connection conn) throws HarvesterException
    {
        getSecurityAdaptor().deleteSecureInfo(guid, conn);
    }


    /**
     * Method to get the secure credential info (decrypted)
     *
     * @param  guid : reference to decrypted credential info
     *
     * @return Credential info (decrypted)
     */
    public static String getSecureInfo(String guid, Connection conn) throws HarvesterException
    {
        return getSecurityAdaptor().getSecureInfo(guid, conn);
    }

    private static ISecurityAdaptor getSecurityAdaptor()throws HarvesterException
    {
      // This check runs on every call, before the adaptor is loaded. It throws
      // IllegalStateException, not HarvesterException.
      if (GCVersion.pre11_2GC())
      {
          String errMsg = "This method is not supported for pre-11.2GC version";
          throw new IllegalStateException(errMsg);
      }

      if(sSecurityAdaptor == null)
      {
        try {
                // The class is loaded by name through this class's loader, so SecurityAdaptorEM is
                // needed only at run time. Any Throwable becomes HarvesterException and leaves the
                // field null, so the next call tries again.
                sSecurityAdaptor = (ISecurityAdaptor)SecurityUtil.class.getClassLoader().loadClass("oracle.sysman.ccr.gcharvester.util.SecurityAdaptorEM").newInstance();
            }
            catch (Throwable e)
            {
                sSecurityAdaptor = null;
                String message = "Error while loading the class SecurityAdaptorEM";

                HarvesterUtil.logErrorMessage(sLog, e, message);
                throw new HarvesterException(message, e);
            }
        }
        return sSecurityAdaptor;
    }
}
