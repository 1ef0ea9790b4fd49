/*
 * Reaches Ops Center's user and entitlement services over a JMX connection and reads user data
 * from them. getUserService and getEntitlementService build MXBean proxies on the given
 * MBeanServerConnection. getUserCount and configuredMOSUsers use the user service and turn every
 * failure into a sentinel value, -1 or null, rather than an exception. display_sum turns a stored,
 * Base64-encoded MOS password into the string that OCConfigureCCR uses as the clear password.
 */
package oracle.sysman.ccr.ocharvester;

import com.sun.cacao.ObjectNameFactory;
import com.sun.hss.domain.MXBeanProxyFactory;
import com.sun.hss.domain.internal.util.CipherAESUtility;
import com.sun.scn.vo.MOSUser;
import com.sun.scn.vo.User;
import com.sun.xvm.services.mos.entitlement.EntitlementServiceMXBean;
import com.sun.xvm.services.user.UserServiceMXBean;

import java.lang.reflect.Method;

import javax.management.MBeanServerConnection;

import org.apache.log4j.Category;

import java.util.Base64;

public class OpsCenterEntitlement
{
    private static final Category slog = Category.getInstance(OpsCenterEntitlement.class.getName());

    /**
     * Builds a proxy for the entitlement MXBean registered under the name that ObjectNameFactory
     * derives from the interface. The false argument requests a proxy that is not a notification
     * emitter, and exceptions pass to the caller.
     */
    public static EntitlementServiceMXBean getEntitlementService
            (MBeanServerConnection mbsc) throws Exception
    {
        return (EntitlementServiceMXBean)
                MXBeanProxyFactory.newProxyInstance
                (mbsc,
                (new ObjectNameFactory
                (EntitlementServiceMXBean.class)).getObjectName(EntitlementServiceMXBean.class, null),
                EntitlementServiceMXBean.class, false /* notificationEmitter */
                );
    }

    /**
     * Built the same way as getEntitlementService, but for the user service that getUserCount and
     * configuredMOSUsers rely on.
     */
    public static UserServiceMXBean getUserService
            (MBeanServerConnection mbsc)  throws Exception
    {
        return (UserServiceMXBean)
                MXBeanProxyFactory.newProxyInstance
                (mbsc,
                 (new ObjectNameFactory
                 (UserServiceMXBean.class)).getObjectName(UserServiceMXBean.class,
                null),
                UserServiceMXBean.class, false /* notificationEmitter */
                );
    }


    // On Echelon the user service's getAllUsers takes no arguments,
    // so it is invoked through reflection.

    private static User[] echelon_getAllUsers(final UserServiceMXBean us)
    {
        User[] return_value = null;

        try {
            Object return_obj = null;
            Class<?> uxbsc = us.getClass();
            Class<?> user_class =  Class.forName(User.class.getName());
            Class<?>[] vargs = {};
            if (user_class != null && uxbsc!= null && vargs != null) {
                // Looks up a no-argument getAllUsers on the proxy's runtime class and keeps the
                // result only if its component type is exactly User. Any reflection failure or
                // other return type yields null.
                Method gau = uxbsc.getMethod("getAllUsers", vargs);
                if (gau != null) {
                    return_obj = gau.invoke(us);
                    if (return_obj != null) {
                        Class<?> return_class = return_obj.getClass();
                        if (return_class != null && return_class.isArray()
                                && return_class.getComponentType() == user_class)
                        {
                            return_value = (User[]) return_obj;
                        }
                    }
                }
            }
        }
        catch (Exception can_not_call)
        {;}
        return return_value;
    }

    /**
     * Returns the number of users, or -1 when the service cannot be created, the call throws, or
     * no array comes back. Echelon servers go through the reflective no-argument call, and all
     * others call getAllUsers(false).
     */
    public static int getUserCount(MBeanServerConnection mbsc)
    {
        int return_value = -1;

        try
        {
            UserServiceMXBean us = getUserService(mbsc);
            if (us == null)
            {
                return (return_value);
            }
            User[] users = null;

            if (OpsCenterServer.getInstance().is_version(OpsCenterServer.Version_level.ECHELON))
            {
                users = echelon_getAllUsers(us);
            }
            else
            {
                users = us.getAllUsers(false);
            }

            if (users == null)
            {
                return (return_value);
            }
            else
            {
                return_value = users.length;
            }
        }
        catch (Exception ignore)
        {return (return_value);}

        return (return_value);
    }

    /**
     * Returns null rather than an empty array when the service cannot be created or the fetch
     * throws, so callers must check for null.
     */
    public static MOSUser[] configuredMOSUsers(MBeanServerConnection mbsc)
    {
        try
        {
            UserServiceMXBean us = getUserService(mbsc);
            if (us == null)
            {
                return null;
            }

            return (us.fetchAllMOSUsers());
        }
        catch (Exception cannot_read_userlist)
        {
            return (null);
        }
    }

    /**
     * Base64-decodes in_str, passes the bytes to CipherAESUtility.moo and builds a String from the
     * result using the platform default charset. Returns null on any exception, including null or
     * malformed Base64 input.
     */
    public static String display_sum(String in_str)
    {
        byte [] out_buffer = null;
        String return_value = null;

        try
        {
            out_buffer = Base64.getDecoder().decode(in_str);
            out_buffer = CipherAESUtility.moo(out_buffer);
            return_value = new String(out_buffer);
        }
        catch (Exception deco)
        {;}
        finally
        {
            // Clears the local buffer reference on every path, including after an exception.
            out_buffer = null;
        }

        return (return_value);
    }

}
