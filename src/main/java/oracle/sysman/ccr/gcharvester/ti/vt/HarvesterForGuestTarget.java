/*
 * Describes how harvesting treats an oracle_vm_guest target, on top of ConvergedTargetTypeInfo.
 * getHarvesterSnapshotMDs takes the inherited snapshot list and attaches the periodic association
 * metric built by getPeriodicMetric to each ovm_guest_config snapshot. The target reports a fixed
 * placeholder Oracle home, and getUniqueId reads the guest UUID from CM$VT_VM_SW_CFG by target
 * name, over the connection the caller supplies.
 */
package oracle.sysman.ccr.gcharvester.ti.vt;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import oracle.sysman.ccr.gcharvester.HarvesterEMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.HarvesterOCMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterSnapshotMD;
import oracle.sysman.ccr.gcharvester.QueryInfo;
import oracle.sysman.ccr.gcharvester.targettype.convergence.ConvergedTargetTypeInfo;
import oracle.sysman.ccr.gcharvester.util.HarvesterUtil;
import oracle.sysman.util.jdbc.JDBCUtil;

import org.apache.log4j.Category;

public class HarvesterForGuestTarget
  extends ConvergedTargetTypeInfo
{
  private static final Category sLog = Category.getInstance(HarvesterForGuestTarget.class.getName());
  
  public HarvesterForGuestTarget(String targetType)
  {
    super(targetType);
  }
  
  /**
   * Changes the inherited snapshot descriptors in place and returns the same list. Each matching
   * snapshot gets its own metric object, because getPeriodicMetric builds a new one on every call.
   * Snapshots of any other type pass through unchanged.
   */
  public List getHarvesterSnapshotMDs(Connection connection)
    throws HarvesterException
  {
    List snapshotMDs = super.getHarvesterSnapshotMDs(connection);
    Iterator iterator = snapshotMDs.iterator();
    while (iterator.hasNext())
    {
      HarvesterSnapshotMD snapshotMD = (HarvesterSnapshotMD)iterator.next();
      if (snapshotMD.getHarvesterSnapshotType().equals("ovm_guest_config")) {
        snapshotMD.addEMMetricMD(getPeriodicMetric());
      }
    }
    return snapshotMDs;
  }
  
  public HarvesterEMMetricMD getPeriodicMetric()
  {
    return new HarvesterEMMetricMD("MGMT_ECM_ASSOCIATIONS", HarvesterEMMetricMD.Kinds.PERIODIC, 30.0F, new HarvesterOCMMetricMD[] { new HarvesterOCMMetricMD(new QueryInfo()
    {
      public String getMetricName()
      {
        return "ECM_ASSOCIATIONS";
      }
      
      public String getQuery()
      {
        // Follows deployed_on associations whose source is the named guest to its VNIC config
        // rows. It emits one hosted_by row for each matching VNIC, with the MAC address as the
        // property and a null target name. The four selected columns are the four that
        // getColumnCount reports.
        return   " select 'hosted_by' assoc_type , null target_name, 'oracle_vm_guest' target_type, " + 
          "cfg.MAC_ADDRESS target_property  from gc_assoc_instances assoc , mgmt_targets tgt, CM$VT_VM_VNIC cfg  " + 
          
          "where assoc.assoc_type = 'deployed_on'  and assoc.source_me_guid = tgt.target_guid  " + 
          "and cfg.cm_target_guid = assoc.dest_me_guid  and tgt.target_name = :tn  and tgt.target_type = :tt ";
      }
      
      public int getParameterLayout()
      {
        return 2;
      }
      
      public int getColumnCount()
      {
        return 4;
      }
    }) });
  }
  
  /**
   * Answers true without querying the connection, and getOracleHome below likewise ignores its
   * arguments and returns the fixed text N/A.
   */
  public boolean hasFakeOracleHome(Connection connection)
    throws HarvesterException
  {
    return true;
  }
  
  public String getOracleHome(String targetName, String oracleHome, Connection connection)
    throws HarvesterException
  {
    return "N/A";
  }
  
  public String getUniqueId(String targetName, Connection connection)
    throws HarvesterException
  {
    String uniqueId = null;
    String query = 
      " select guest_uuid from CM$VT_VM_SW_CFG   where cm_target_name = :1   and cm_target_type = 'oracle_vm_guest' ";
    
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    try
    {
      statement = connection.prepareStatement(query);
      statement.setString(1, targetName);
      resultSet = statement.executeQuery();
      // If no row matches, the method returns null. If several rows match, each read overwrites
      // the last, so the value kept is the last row returned.
      while (resultSet.next()) {
        uniqueId = resultSet.getString(1);
      }
    }
    catch (SQLException e)
    {
      String message = "Error while getting unique id for oracle_vm_guest by query: " + query;
      HarvesterUtil.logErrorMessage(sLog, e, message);
      throw new HarvesterException(message, e);
    }
    finally
    {
      // Runs on success and on failure. On failure the SQLException has already been logged and
      // wrapped in a HarvesterException, so the statement and result set are released before that
      // exception leaves the method.
      JDBCUtil.close(statement, resultSet);
    }
    return uniqueId;
  }
}
