/*
 * Describes the oracle_emrep target, the EM repository itself, to the harvester. Host name, Oracle
 * Home, cross-host flag and target names all come from one repository query in
 * setValuesFromRepository, cached in fields and shared by the overridden getters, which ignore
 * their target arguments. getHarvesterSnapshotMDs takes the superclass snapshots, adds a periodic
 * association metric to oracle_emrep_config and appends a separate snapshot reported as the
 * oracle_emsystem target. The Oracle Home and host name getters throw IgnoreTargetException when
 * the query found no value, so the target is skipped.
 */
package oracle.sysman.ccr.gcharvester.ti.self_monitor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.sysman.ccr.gcharvester.HarvesterEMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.HarvesterOCMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterSnapshotMD;
import oracle.sysman.ccr.gcharvester.IgnoreTargetException;
import oracle.sysman.ccr.gcharvester.QueryInfo;
import oracle.sysman.ccr.gcharvester.targettype.convergence.ConvergedTargetTypeInfo;
import oracle.sysman.ccr.gcharvester.util.HarvesterUtil;
import oracle.sysman.util.jdbc.JDBCUtil;

import org.apache.log4j.Category;

public class HarvesterForEmrepTarget extends ConvergedTargetTypeInfo
{

  /**
   * Filled by setValuesFromRepository; each stays null until its query returns the matching row.
   */
  private String m_isCrossHost = null;
  private String m_oracleHome = null;
  private String m_hostName = null;
  private String m_targetName = null;
  private String m_emsystemName = null;
  
  private static final Category sLog = Category.getInstance(HarvesterForEmrepTarget.class.getName());
  
  /**
   * Constructor, that has to be defined
   * 
   * @param targetType
   */
  
  public HarvesterForEmrepTarget(String targetType)
  {
    super(targetType);
  }
  
  // Adds the periodic metric to oracle_emrep_config and appends the
  // oracle_emsystem snapshot
  public List getHarvesterSnapshotMDs(Connection conn) throws HarvesterException
  {
    // The periodic metric goes to every snapshot typed oracle_emrep_config, and the emsystem
    // snapshot is appended, all in the list the superclass returned.
    List snapshotList = super.getHarvesterSnapshotMDs(conn);
    Iterator it = snapshotList.iterator();
      
    //We will add a periodic metric only for oracle_emrep_config
    while(it.hasNext())
    {
      HarvesterSnapshotMD snapshotmd = (HarvesterSnapshotMD)it.next();
      if(snapshotmd.getHarvesterSnapshotType().equals("oracle_emrep_config"))
        snapshotmd.addEMMetricMD(getPeriodicMetric());
    }
    
    //Now we will add target type for oracle_emsystem
    snapshotList.add(getEMSystemSnapshot());
    
    return snapshotList;
  }
  
  /**
   * Add metric for containment between emrep and db
   */
  public  HarvesterEMMetricMD getPeriodicMetric()
  {
    // Every query here ends with an exists test on :tn and :tt, so it yields rows only while a
    // target with that name and type is in mgmt_targets, and each getColumnCount matches its
    // select list. This one yields a connects_to row whose property joins the repository target's
    // host, DBName and OracleHome with colons, for example host1:ORCL:/u01/home.
    HarvesterOCMMetricMD stmd =
    new HarvesterOCMMetricMD(
        new QueryInfo()
        {
          public String getMetricName()
          {
            return "ECM_ASSOCIATIONS";
          }

          public String getQuery()
          {
            
            return " select 'connects_to' assoc_type , "+
               " null target_name, tgt.target_type target_type, " +
               " tgt.host_name||':'|| prop2.property_value ||':'|| prop.property_value target_property " +
               " from mgmt_targets tgt,mgmt_target_properties prop,mgmt_target_properties prop2 " +
               " where tgt.target_guid = mgmt_admin_data.get_em_repos_target_guid " +
               "  and tgt.target_guid = prop.target_guid " +
               "  and tgt.target_guid = prop2.target_guid " +
               "  and prop.property_name = 'OracleHome' " +
               "  and prop2.property_name = 'DBName' "+
               "  and exists (select 1 from mgmt_targets "+
               " where target_name = :tn" +
               " and target_type = :tt ) ";
          }

          public int getParameterLayout()
          {
            return 2;
          }

          public int getColumnCount()
          {
            return 4;
          }
        });

     // Maps component_mode CENTRAL to Grid Control and SYSAUX to DB CONTROL, passing other modes
     // through unchanged, next to the CORE version.
     HarvesterOCMMetricMD ocmemrepconfigmd = 
     new HarvesterOCMMetricMD(
         new QueryInfo()
         {
           public String getMetricName() {return "emrep_RepositoryConfig";}
           public String getQuery()
           {
             return " select DECODE(upper(trim(component_mode)), 'CENTRAL','Grid Control', 'SYSAUX','DB CONTROL',component_mode) repos_type, version " +
                 " from mgmt_versions where component_name='CORE' "+
                 " and exists (select 1 from mgmt_targets "+
                 " where target_name = :tn" + 
                 " and target_type = :tt ) ";
           }
   
           public int getParameterLayout(){ return 2; }
           public int getColumnCount(){ return 2; }
         });
     
     
     // Sums usage per pack label and source id, showing null packs as NO_PACK, sorts by total
     // descending inside the inline view, then keeps rownum 1 to 50, giving the 50 most used
     // entries.
     HarvesterOCMMetricMD stmd1 = 
       new HarvesterOCMMetricMD(
           new QueryInfo()
           {
             public String getMetricName()
             {
               return "EM_PAGE_USAGE";
             }
   
             public String getQuery()
             {
   
               return " select pack_label, src_id, count, last_accessed_ts "+
                   " from (  SELECT NVL(pack_label,'NO_PACK') pack_label, src_id, SUM(count) count, MAX(last_used_timestamp) last_accessed_ts "+
                   " FROM mgmt_license_usage_history WHERE src_type = 1 " +
                   " GROUP BY pack_label, src_id  " + 
                   " ORDER BY count DESC " +
                   " ) where rownum < 51 "+
                   " and exists (select 1 from mgmt_targets "+
                   " where target_name = :tn" + 
                   " and target_type = :tt ) " ;
             }
   
             public int getParameterLayout()
             {
               return 2;
             }
   
             public int getColumnCount()
             {
               return 4;
             }
           });
     
    // The three query metrics are bundled under one PERIODIC EM metric with 30.0f.
    return 
    new HarvesterEMMetricMD("MGMT_ECM_ASSOCIATIONS",
                          HarvesterEMMetricMD.Kinds.PERIODIC,
                          30.0f,
                          new HarvesterOCMMetricMD[]{stmd,ocmemrepconfigmd, stmd1});
                                                                         
  }
  
  public boolean hasFakeOracleHome(Connection conn) throws HarvesterException
  {
    return true;
  }

  
  /**
   * Only the cross-host flag is returned, as OCM_CROSS_HOST set to TRUE or FALSE; the map stays
   * empty when the query produced no such value.
   */
  public Map getTargetProperties(String targetName, String oracleHome, String hostName, String uniqueId, Connection conn) 
                                   throws HarvesterException  {
    HashMap propMap = new HashMap();
    setValuesFromRepository(conn);
    if (m_isCrossHost != null) {
      propMap.put("OCM_CROSS_HOST", m_isCrossHost);
    }
    return propMap;
  }

  /**
   * 
   * We override getOracleHome for oracle_emrep target. The Oracle Home is
   * read from the repository target properties; if it is not found, the
   * target is ignored by throwing IgnoreTargetException.
   */
  public String getOracleHome(String targetName, String emOracleHome, Connection conn) throws HarvesterException  {
    String oracleHome = null;
    // May reuse cached values; a null afterwards means the repository had no OracleHome property
    // for its own target.
    setValuesFromRepository(conn);
    if(m_oracleHome != null)
      oracleHome = m_oracleHome;
    else {
      //We will ignore this oracle_emrep target
      throw new IgnoreTargetException("Unable to find Oracle Home for oracle_emrep target.");
    }
    return oracleHome;

  }
  
  public boolean hasFakeHost(Connection conn) throws HarvesterException {
    return true;
  } 
    
  /**
   * Override getHostName to return host name for EM
   */
  public String getHostName(String targetName, String emHostName, Connection conn) 
  throws HarvesterException {
    String hostName = null;
      // A missing MachineName property takes the same IgnoreTargetException path as a missing
      // Oracle Home.
      setValuesFromRepository(conn);
      if(m_hostName !=null)
        hostName =  m_hostName;
      else {
        //We will ignore this oracle_emrep target
        throw new IgnoreTargetException("Unable to find Host Name for oracle_emrep target.");
      }
    return hostName;
  }
  
  /**
   * Returns the database name plus _emrep, or null if the TargetName row was never read; no
   * exception is thrown here.
   */
  public String getTargetName(String targetName, String existingTargetName, Connection conn) throws HarvesterException {
      setValuesFromRepository(conn); 
      return m_targetName;
  }  

  /**
   * Package-private for EMSystemUtil; gives the database name plus _EM.
   */
  String getEMSystemTargetName(Connection conn) throws HarvesterException
  {
    setValuesFromRepository(conn); 
    return m_emsystemName;
  }
  
  
  /*
   * This snapshot is the one that handles the oracle_emsystem system_config key.
   */
  private HarvesterSnapshotMD getEMSystemSnapshot()
  {
    // EM target type oracle_emrep with snapshot orcl_tp_config, reported to OCM as the
    // system_config snapshot of oracle_emsystem.
    String snapshotName = "orcl_tp_config";
    String ocmSnapshotType  = "system_config";

    String ocmTargetType =  "oracle_emsystem";

    HarvesterSnapshotMD snapmd =
      new HarvesterSnapshotMD("oracle_emrep",snapshotName,ocmTargetType,ocmSnapshotType);

    HarvesterOCMMetricMD stmd =
    new HarvesterOCMMetricMD(
        new QueryInfo()
        {
          public String getMetricName()
          {
            return "ECM_ASSOCIATIONS";
          }

          public String getQuery()
          {
            // The union lists agents and beacons by name, each oracle_oms as name?OracleHome, the
            // repository database as host:dbname, and a defined_by row naming dbname_emrep, which
            // matches the target name built in setValuesFromRepository. UNION also drops duplicate
            // rows.
            return " select * from ( "+
               "   SELECT 'contains' assoc_type, target_name , target_type, null target_properties "+
               "   FROM mgmt_targets WHERE target_type IN ( 'oracle_emd','oracle_beacon') " +
               "   union " +
               "   SELECT 'contains' assoc_type, null target_name , t.target_type, t.target_name||'?'||p.property_value target_properties "+
               "   FROM mgmt_targets t,mgmt_target_properties p WHERE t.target_type ='oracle_oms' " +
               "    AND t.target_guid = p.target_guid "+
               " AND p.property_type = 'INSTANCE' AND p.property_name = 'OracleHome' "+
               "    union " +
               "   SELECT 'contains' assoc_type , null target_name, tgt.target_type target_type, tgt.host_name||':'|| (SELECT name FROM v$database) target_property "+
               "    FROM mgmt_targets tgt,  mgmt_target_properties prop2 "+
               "    WHERE tgt.target_guid = mgmt_admin_data.get_em_repos_target_guid   " + 
               "    AND tgt.target_guid = prop2.target_guid AND prop2.property_name = 'DBName' "+
               "    union " +
               "   SELECT 'defined_by' assoc_type , (SELECT name FROM v$database)||'_emrep' target_name, 'oracle_emrep' target_type, null target_property "+
               "    FROM dual "+
               " ) where exists ( select 1 from mgmt_targets " +
               " where target_name = :tn and target_type = :tt ) " ;
          }
  
          public int getParameterLayout()
          {
            return 2;
          }
  
          public int getColumnCount()
          {
            return 4;
          }
        }
    );
    
    snapmd.addEMMetricMD(
        new HarvesterEMMetricMD("MGMT_ECM_ASSOCIATIONS",
                              HarvesterEMMetricMD.Kinds.PERIODIC,
                              30.0f, 
                              new HarvesterOCMMetricMD[]{ stmd	}));
    
    return snapmd;
  
  }
    
  
  /**
   * Runs one query whose rows are key-value pairs: OracleHome and MachineName from the repository
   * target's properties, CROSS_HOST from v$instance and TargetName from v$database.
   */
  private void setValuesFromRepository(Connection conn) {
      // Reuses cached values only when both Oracle Home and host name are known; otherwise the
      // query runs again on every call and overwrites the fields for whatever rows it returns.
      if ((m_oracleHome != null) && (m_hostName != null)) {
          return;
      }
      
      String oracleHomePropKey = "OracleHome";
      String hostNamePropKey = "MachineName";
      
      // The property keys are fixed constants spliced into the text. CROSS_HOST becomes TRUE only
      // when v$instance.parallel is YES in any letter case, otherwise FALSE.
      String query = " select p.property_name, p.property_value from mgmt_targets t,mgmt_target_properties p "+
      " where t.target_guid = p.target_guid "+
      "   and t.target_guid = mgmt_admin_data.get_em_repos_target_guid " + 
      "   and p.property_name in ( '"+oracleHomePropKey+"','"+hostNamePropKey+"') "+
      " UNION "+
      " select 'CROSS_HOST',decode( upper(parallel),'YES','TRUE','FALSE') "+
      " from v$instance "+
      " UNION "+
      " select 'TargetName', NAME from v$database ";
  
      PreparedStatement ps = null;
    ResultSet resultSet = null;
    
    try {
      ps = conn.prepareStatement(query);
      resultSet = ps.executeQuery();
      while (resultSet.next()) {
                String key = resultSet.getString(1);
                String value = resultSet.getString(2);
        
                if (key.equals("CROSS_HOST")) {
                  m_isCrossHost = value;
                } else if (key.equals(oracleHomePropKey)) {
                  m_oracleHome = value;
              } else if (key.equals(hostNamePropKey)) {
                  m_hostName = value;
              } else if (key.equals("TargetName")) {
            // With database name ORCL this sets ORCL_emrep as the target name and ORCL_EM as the
            // emsystem name.
            m_targetName = value + "_emrep";
            m_emsystemName = value + "_EM";
          }
            }
    } catch (SQLException sqle) {
            // Do not throw exception here; if host name and/or oracle home
            // are not found, the callers will throw
        String errMsg = "Error while getting values for oracle_emrep" + 
        " by query: " + query;
      HarvesterUtil.logErrorMessage(sLog, sqle, errMsg);    
      } finally {
          JDBCUtil.close(ps, resultSet);
      }
  }
}
