/*
 * Stand-in for UserServiceMXBean of Ops Center (com.sun.xvm.services), which can't be had:
 * the Ops Center users and the My Oracle Support users.
 * The stand-in enterprise controller (com.sun.xvm.EnterpriseController) serves it.
 */
package com.sun.xvm.services.user;

import com.sun.scn.vo.MOSUser;
import com.sun.scn.vo.User;

public interface UserServiceMXBean
{
    User[] getAllUsers(boolean withRoles);

    MOSUser[] fetchAllMOSUsers();
}
