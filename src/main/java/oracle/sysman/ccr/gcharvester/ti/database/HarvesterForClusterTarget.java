/*
 * Works out the name to report for a cluster target from its ClusterName instance property in the
 * repository tables, which it reads with one bound prepared statement. getTargetName uses that
 * property first, then the caller's previous name, then the repository target name. It returns
 * null only when all three are null. A failed query is logged and rethrown as HarvesterException;
 * it does not trigger the fallbacks.
 */
package oracle.sysman.ccr.gcharvester.ti.database;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OracleConnection;
import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.targettype.convergence.ConvergedTargetTypeInfo;
import oracle.sysman.eml.ecm.track.TrackUtilities;

import org.apache.log4j.Category;

public class HarvesterForClusterTarget extends ConvergedTargetTypeInfo
{
  private static final Category sLog = Category.getInstance(HarvesterForClusterTarget.class.getName());

  public HarvesterForClusterTarget(String targetType) {
    super(targetType);
  }

  public String getTargetName(String targetName, String oldName, Connection c)
    throws HarvesterException
  {
    String name = null;

    // A missing ClusterName row, or one with a null value, falls through to the fallbacks below.
    // For example, with no ClusterName row and oldName "crs_old", the result is "crs_old".
    name = getClusterPropertyValues(targetName, c);

    if ((name == null) && (oldName != null))
    {
      name = oldName;
    }

    if (name == null) {
      name = targetName;
    }

    return name;
  }

  private static String getClusterPropertyValues(String targetName, Connection conn)
    throws HarvesterException
  {
    String clusterName = null;

    // One bind row holding the target name for the single :tn placeholder.
    List params = new ArrayList(1);
    params.add(new Object[] { targetName });

    int[] resultTypes = new int[] { 1, 1 };

    int[] resultSizes = new int[2];
    resultSizes[0] = 64;
    resultSizes[1] = 1024;

    ArrayList results = null;
    try
    {
      results = TrackUtilities.executePreparedStatement((OracleConnection)conn, "SELECT p.property_name, p.property_value FROM mgmt_target_properties p, mgmt_targets t WHERE t.target_name = :tn AND t.target_type = 'cluster' AND t.target_guid = p.target_guid AND p.property_name IN ('ClusterName') AND p.property_type = 'INSTANCE'", new int[] { 1 }, params, resultTypes, resultSizes, false);
    }
    catch (Throwable e)
    {
      String message = "Getting cluster properties failed: " + e.getMessage();
      sLog.error("GC OCM Harvester: " + message);
      throw new HarvesterException(message, e);
    }

    if (null != results)
    {
      int len = results.size();
      for (int i = 0; i < len; i++)
      {
        Object[] row = (Object[])results.get(i);

        String name = (String)row[0];
        String value = (String)row[1];

        // The IN list asks only for ClusterName, so this test just guards the assignment. If
        // several rows match, the last one read wins.
        if ("ClusterName".equals(name))
        {
          clusterName = value;
        }
      }

    }

    return clusterName;
  }
}
