/*
 * Static shortcuts that look up the converged info registered for oracle_emrep and read the
 * repository's host name, Oracle Home, target name and properties through it, passing null for
 * every target argument.
 */
package oracle.sysman.ccr.gcharvester.ti.self_monitor;

import java.sql.Connection;
import java.util.Map;

import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.ti.common.ConvergedTargetTypeManager;

public class EMSystemUtil
{
   
  public static String hostName(Connection conn) throws HarvesterException
  {
    return ConvergedTargetTypeManager.getConvergedTargetTypeInfo("oracle_emrep").getHostName(null,null,conn);
  }
  
  public static String oracleHome(Connection conn) throws HarvesterException
  {
    return ConvergedTargetTypeManager.getConvergedTargetTypeInfo("oracle_emrep").getOracleHome(null,null,conn);
  }
  
  public static String targetName(Connection conn) throws HarvesterException
  {
    // The cast needs the registered oracle_emrep info to be a HarvesterForEmrepTarget, since only
    // that class has getEMSystemTargetName.
    return ( (HarvesterForEmrepTarget)ConvergedTargetTypeManager.getConvergedTargetTypeInfo("oracle_emrep")).getEMSystemTargetName(conn);
  }
  
  public static Map targetProperties(Connection conn) throws HarvesterException
  {
    return ConvergedTargetTypeManager.getConvergedTargetTypeInfo("oracle_emrep").getTargetProperties(null,null,null,null,conn);
  }
  
  
}
