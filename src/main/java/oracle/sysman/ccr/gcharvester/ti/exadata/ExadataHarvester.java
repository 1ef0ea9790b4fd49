/*
 * Builds the snapshot metadata that lists the configuration metrics to collect for cell targets,
 * choosing one of two metric sets from the version checks in GCVersion. createExadataSnapshotMD
 * creates the HarvesterSnapshotMD and passes it to one of two private helpers. The helper changes
 * it in place by appending HarvesterEMMetricMD entries, each wrapping one HarvesterOCMMetricMD.
 * Most entries map a named source metric to a positional list of column expressions. The
 * association and target-version entries instead carry an anonymous QueryInfo whose SQL binds the
 * target name and type, plus the snapshot type for versions.
 */
package oracle.sysman.ccr.gcharvester.ti.exadata;

import oracle.sysman.ccr.gcharvester.HarvesterEMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterOCMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterSnapshotMD;
import oracle.sysman.ccr.gcharvester.QueryInfo;
import oracle.sysman.ccr.gcharvester.util.GCVersion;

import org.apache.log4j.Category;

public class ExadataHarvester 
{
  private final static Category s_log =
    Category.getInstance(ExadataHarvester.class.getName());


  /**
   * When pre11_1GC is false and pre11_2GC is true, it uses the CELL_Config names and the 11.1
   * metric set; when pre11_2GC is false, it uses the oracle_exadata names and the 12 set. The two
   * tests need opposite values of pre11_2GC, so at most one block runs. When pre11_1GC and
   * pre11_2GC are both true, neither runs and the method returns null.
   */
  public static HarvesterSnapshotMD  createExadataSnapshotMD()
  {

    HarvesterSnapshotMD snapshotMD = null;
    
    if ( !GCVersion.pre11_1GC() && GCVersion.pre11_2GC() )
    {
       snapshotMD = new HarvesterSnapshotMD(
        "oracle_cell",
        "CELL_Config",
        "oracle_cell",
        "oracle_cell_config"
        );

    
    
	    addExadata11_1GCMetrics(snapshotMD);
    }
    
    if ( !GCVersion.pre11_2GC() )
    {
       snapshotMD = new HarvesterSnapshotMD(
	          "oracle_exadata",
	          "oracle_exadata_configuration",
	          "oracle_cell",
	          "oracle_cell_config"
	          );
	          
    	addExadata12GCMetrics(snapshotMD);
    }
    
    return snapshotMD;

  }    
  
  /**
   * Appends eight entries in a fixed order: six historical configuration metrics (cell, grid disk,
   * cell disk, LUN, physical disk, IORM), the patch list and the periodic association query. Each
   * column list has the same length and slot order as its counterpart in addExadata11_1GCMetrics,
   * with null in slots this list leaves empty.
   */
  private static void addExadata12GCMetrics(
          HarvesterSnapshotMD snapshotMD
          )
   {
      // metricName is reused for every entry, and its current value is read when each entry is
      // built, so reassigning it below leaves earlier entries unchanged. The same value fills the
      // second slot of each {null, metricName} pair.
      String metricName = "EM_EXADATA_CELL";
     
      // Sixteen slots, matched one to one with the 11.1 cell_config list. The two parenthesized
      // SQL expressions sit where that list has fancount and powercount, and they join working and
      // total counts from alias t1: 5 working fans of 6 yields the text 5/6.
      snapshotMD.addEMMetricMD(
         new HarvesterEMMetricMD(
           metricName,
           HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
           0.0F, 
           new HarvesterOCMMetricMD [] 
           {
            new HarvesterOCMMetricMD(  
              "cell_config",
              new String[] {null, metricName}, 
              new String[] {
                  // additional query column mappings 
                  "name", 
                  "bmc_type",
                  "cell_version",  
                  "cpu_count", 
                  "(t1.working_fan_count ||'/'|| t1.total_fan_count)",
                  "id", 
                  "interconnect_count",
                  "iorm_boost",
                  "ip_address_1",
                  "ip_address_2", 
                  "ip_address_3",
                  "ip_address_4",
                  "kernel_version", 
                  "make_model",                  
                  "metric_history_days", 
                  "(t1.working_power_count || '/' || t1.total_power_count)"
                  }
             )
           }
          )
        ); // addEMMetricMD

      // Ten slots aligned with the 11.1 grid disk list. The nulls fall where that list has
      // availableto, errorcount and status, and id fills the slot that is null there.
      metricName = "EM_EXADATA_GRIDDISK";
     
      snapshotMD.addEMMetricMD(
         new HarvesterEMMetricMD(
           metricName,
           HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
           0.0F, 
           new HarvesterOCMMetricMD [] 
           {
            new HarvesterOCMMetricMD(  
              "cell_griddisk_config",
              new String[] {null, metricName}, 
              new String[] {
                  // additional query column mappings 
                  "name", 
                  null,
                  "cell_disk",  
                  "gd_comment", 
                  "creation_time",  
                  null, 
                  "id",
                  "offset",  
                  "gd_size",
                  null
                  }
             )
           }
          )
        );        

      // Twelve slots aligned with the 11.1 cell disk list. cd_comment, creation_time, device_name,
      // id and raid_level fill slots that are null there, while its errorCount, freespace and
      // status slots are null here.
      metricName = "EM_EXADATA_CELLDISK";
      
      snapshotMD.addEMMetricMD(
         new HarvesterEMMetricMD(
           metricName,
           HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
           0.0F, 
           new HarvesterOCMMetricMD [] 
           {
            new HarvesterOCMMetricMD(  
              "cell_celldisk_config",
              new String[] {null, metricName}, 
              new String[] {
                  // additional query column mappings 
                  "name", 
                  "cd_comment",
                  "creation_time",  
                  "device_name", 
                  "device_partition",  
                  null, 
                  null,
                  "id",  
                  "lun",
                  "raid_level", 
                  "cd_size",
                  null
                  }
             )
           }
          )
        );

      // Ten slots; slot 8 is null in both versions, and is_system_lun takes the slot that is null
      // in the 11.1 list.
      metricName = "EM_EXADATA_LUN";
      
      snapshotMD.addEMMetricMD(
         new HarvesterEMMetricMD(
           metricName,
           HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
           0.0F, 
           new HarvesterOCMMetricMD [] 
           {
            new HarvesterOCMMetricMD(  
              "cell_lun_config",
              new String[] {null, metricName}, 
              new String[] {
                  // additional query column mappings 
                  "name", 
                  "cell_disk",  
                  "device_name", 
                  "id",  
                  "is_system_lun", 
                  "lun_auto_create",
                  "lun_size", 
                  null,  
                  "raid_level", 
                  null                  }
            
             )
           }
          )
        );


      // Six slots; physical_insert_time takes the slot that is null in the 11.1 list, and the luns
      // and status slots of that list are null here.
      metricName = "EM_EXADATA_PHYS_DISK";
      
      snapshotMD.addEMMetricMD(
         new HarvesterEMMetricMD(
           metricName,
           HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
           0.0F, 
           new HarvesterOCMMetricMD [] 
           {
            new HarvesterOCMMetricMD(  
              "cell_physicaldisk_config",
              new String[] {null, metricName}, 
              new String[] {
                  // additional query column mappings 
                  "name", 
                  "id",  
                  null, 
                  "physical_insert_time",  
                  "physical_size", 
                  null                  }
            
             )
           }
          )
        );


       // All four slots are filled here, whereas the 11.1 IORM list fills only the first.
       metricName = "EM_EXADATA_IORM";
       
       snapshotMD.addEMMetricMD(
          new HarvesterEMMetricMD(
            metricName,
            HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
            0.0F, 
            new HarvesterOCMMetricMD [] 
            {
             new HarvesterOCMMetricMD(  
               "cell_iorm_config",
               new String[] {null, metricName}, 
               new String[] {
                   // additional query column mappings 
                   "iorm_plan_name", 
                   "cat_plan",
				   "db_plan",
				   "status"                  
                   }
             
              )
            }
           )
         );
         
         
      // Patch list of two columns, id and BUG_NUMBER, read from cell_patches; only the 12 set
      // registers it.
      metricName = "MGMT_ECM_NON_OUI_BUGS_FIXED";

      snapshotMD.addEMMetricMD(
   		new HarvesterEMMetricMD(
            metricName,
            HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
            0.0F, 
           new HarvesterOCMMetricMD [] 
   		    {
              new HarvesterOCMMetricMD(
  		       "cell_patches",
  		       new String[] {null, metricName}, 
  		       new String[] {"id", "BUG_NUMBER"}
              )
   		    }
        )
   		  ); // addEMMetricMD
   		  
           // Unlike the entries above, this one is PERIODIC with 30.0F rather than 0.0F, and it
           // carries a QueryInfo with its own SQL instead of a source metric and column list.
           snapshotMD.addEMMetricMD( 
           new HarvesterEMMetricMD( 
             "MGMT_ECM_ASSOCIATIONS", 
             HarvesterEMMetricMD.Kinds.PERIODIC, 
             30.0F, 
             new HarvesterOCMMetricMD [] 
             { 
               new HarvesterOCMMetricMD(  
                   new QueryInfo() {
                      
                      // First half of the union: it takes the cluster_contains association whose
                      // destination is the bound target (:tn, :tt) and whose source is an
                      // oracle_exadata_grid. It then finds the target that is the source of an
                      // app_composite_contains association to that grid and reads its DBMachineID
                      // property. Each match yields member_of, NULL, oracle_exadata_grid and the
                      // property value prefixed with exadata_grid_, so a value of 7 gives
                      // exadata_grid_7. WHERE 1=1 lets every real condition begin with AND.
                      String grid_assoc =  
                          " SELECT 'member_of', NULL, 'oracle_exadata_grid', "
                          + " 'exadata_grid_' || TP.PROPERTY_VALUE "
                          + "FROM GC_ASSOC_INSTANCES ASSOC "
                          + " JOIN MGMT_TARGETS SRC_TARGETS ON ASSOC.SOURCE_ME_GUID = SRC_TARGETS.TARGET_GUID "
                          + " JOIN MGMT_TARGETS DEST_TARGETS ON ASSOC.DEST_ME_GUID = DEST_TARGETS.TARGET_GUID "
                          + " JOIN GC_ASSOC_INSTANCES DBM_ASSOC ON DBM_ASSOC.DEST_ME_GUID = SRC_TARGETS.TARGET_GUID "
                          + " JOIN MGMT_TARGETS DBM_TARGETS ON DBM_ASSOC.SOURCE_ME_GUID = DBM_TARGETS.TARGET_GUID "
                          + " JOIN MGMT$TARGET_PROPERTIES TP ON TP.TARGET_GUID = DBM_TARGETS.TARGET_GUID "
                          + " WHERE 1=1 "
                          + " AND DEST_TARGETS.TARGET_NAME = :tn "
                          + " AND DEST_TARGETS.TARGET_TYPE = :tt "
                          + " AND ASSOC.ASSOC_TYPE= 'cluster_contains' "
                          + " AND SRC_TARGETS.TARGET_TYPE = 'oracle_exadata_grid' "
                          + " AND DBM_ASSOC.ASSOC_TYPE = 'app_composite_contains' "
                          + " AND tp.property_name = 'DBMachineID' ";
                      
                      // Second half: it finds oracle_exadata_dbsys targets linked to the bound
                      // target by application_contains, then each rac_database that is the source
                      // of a stores_on association to that dbsys. It emits member_of, NULL,
                      // oracle_exadata_dbsys and the database target name. ExadataMetricCallback
                      // later replaces that name in these rows with a RAC name plus _grid.
                      String dbsys_assoc = 
                          "  SELECT 'member_of', NULL, 'oracle_exadata_dbsys', T.TARGET_NAME"
                          + "   FROM GC_ASSOC_INSTANCES CELL2DBSYS"
                          + "   JOIN MGMT_TARGETS SRC_TARGETS ON CELL2DBSYS.SOURCE_ME_GUID = SRC_TARGETS.TARGET_GUID"
                          + "   JOIN MGMT_TARGETS DEST_TARGETS ON CELL2DBSYS.DEST_ME_GUID = DEST_TARGETS.TARGET_GUID"
                          + "   JOIN GC_ASSOC_INSTANCES DBSYS2RAC ON DBSYS2RAC.DEST_ME_GUID = SRC_TARGETS.TARGET_GUID"
                          + "   JOIN MGMT_TARGETS t ON DBSYS2RAC.SOURCE_ME_GUID = t.TARGET_GUID"
                          + "   WHERE 1=1"
                          + "     AND DEST_TARGETS.TARGET_NAME = :tn"
                          + "     AND DEST_TARGETS.TARGET_TYPE = :tt"
                          + "     AND SRC_TARGETS.TARGET_TYPE = 'oracle_exadata_dbsys'"
                          + "     AND CELL2DBSYS.ASSOC_TYPE = 'application_contains'"
                          + "     AND DBSYS2RAC.ASSOC_TYPE ='stores_on'"
                          + "     AND t.TARGET_TYPE ='rac_database' ";
                          
                      // Must be declared after both strings, because instance field initializers
                      // run in textual order and Java rejects a forward reference by simple name.
                      // UNION ALL keeps duplicate rows, and each half binds :tn and :tt on its
                      // own.
                      final String ASSOC_QUERY = grid_assoc + " UNION ALL " + dbsys_assoc;
                      
                      public String getMetricName() {return "ECM_ASSOCIATIONS";}
                      public String getQuery() {return ASSOC_QUERY;}
                      public int getParameterLayout() { 
                        return 6; 
                      }
                      // Four, matching the four columns each half selects; UNION ALL requires both
                      // halves to agree on that count.
                      public int getColumnCount(){return 4;}
                  } 
              ) 
            } // HarvesterOCMMetricMD
           ) //  HarvesterEMMetricMD
           ); // addEMMetricMD
  
 
    
  }    

  /**
   * Registers the 11.1 set: the same six configuration metrics under MGMT_EMX_ names with compact
   * column names, followed by a periodic target-version query; this set has no patch or
   * association entry.
   */
  private static void addExadata11_1GCMetrics(HarvesterSnapshotMD snapshotMD)
  {
	    // MGMT_EMX_CELL_C_CONFIG is also the table read by the version query at the end of this
	    // method and by ExadataUtil.getCellConfig.
	    String metricName = "MGMT_EMX_CELL_C_CONFIG";
	    
	    snapshotMD.addEMMetricMD(
	            new HarvesterEMMetricMD(
	            metricName,
	            HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
	            0.0F,  
	            new HarvesterOCMMetricMD [] {
	              new HarvesterOCMMetricMD(
	                "cell_config",
	                new String[] {null, metricName}, 
	                new String[] {
	                    // additional query column mappings 
	                    "name", 
	                    "bmctype", 
	                    null, 
	                    "cpucount", 
	                    "fancount",  
	                    "id", 
	                    "interconnectcount", 
	                    null, 
	                    "ipaddress1", 
	                    "ipaddress2", 
	                    "ipaddress3", 
	                    "ipaddress4", 
	                    "kernelversion", 
	                    "makemodel", 
	                    "metrichistorydays", 
	                    "powercount"}
	                )
	            }
	            )
	   ); //  addEMMetricMD
	   
	   metricName = "MGMT_EMX_CELL_GD_CONFIG";
	   
	   snapshotMD.addEMMetricMD(
	            new HarvesterEMMetricMD(
	            metricName,
	            HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
	            0.0F, 
	            new HarvesterOCMMetricMD [] {
	              new HarvesterOCMMetricMD(
	                "cell_griddisk_config",
	                new String[] {null, metricName}, 
	                new String[] {
	                    // additional query column mappings
	                    "name",
	                    "availableto",
	                    "celldisk",
	                    null,
	                    "creationtime",
	                    "errorcount",
	                    null,
	                    "offset",
	                    "gdsize",
	                    "status"}
	             )
	            }
	            )
	    ); //  addEMMetricMD
	    
	    metricName = "MGMT_EMX_CELL_CD_CONFIG";
	    
	    snapshotMD.addEMMetricMD(
	         new HarvesterEMMetricMD(
	         metricName,
	         HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
	         0.0F, 
	         new HarvesterOCMMetricMD [] {
	           new HarvesterOCMMetricMD(  
	             "cell_celldisk_config",
	             new String[] {null, metricName}, 
	             new String[] {
	                 // additional query column mappings 
	                 "name", 
	                 null,
	                 null,  
	                 null,
	                 "devicepartition", 
	                 "errorCount",
	                 "freespace",
	                 null,  
	                 "lun",
	                 null, 
	                 "cdsize",
	                 "status"}
	          )
	         }
	         )
	    ); //  addEMMetricMD
	    
	    metricName = "MGMT_EMX_CELL_L_CONFIG";
	    
	    snapshotMD.addEMMetricMD(
	         new HarvesterEMMetricMD(
	         metricName,
	         HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
	         0.0F, 
	         new HarvesterOCMMetricMD [] {
	           new HarvesterOCMMetricMD(  
	             "cell_lun_config",
	             new String[] {null, metricName}, 
	             new String[] {
	                 // additional query column mappings 
	                 "name", 
	                 "celldisk",  
	                 "devicename",
	                 "id",  
	                 null,
	                 "lunautocreate", 
	                 "lunsize", 
	                 null,  
	                 "raidlevel", 
	                 "status"}
	          )
	         }
	         )
	    ); //  addEMMetricMD

	    metricName = "MGMT_EMX_CELL_PD_CONFIG";
	    
	    // The comma after status is allowed in a Java array initializer and adds no element, so
	    // this list still has six slots.
	    snapshotMD.addEMMetricMD(
	         new HarvesterEMMetricMD(
	         metricName,
	         HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
	         0.0F, 
	         new HarvesterOCMMetricMD [] {
	           new HarvesterOCMMetricMD(  
	             "cell_physicaldisk_config",
	             new String[] {null, metricName}, 
	             new String[] {
	                 // additional query column mappings 
	                 "name", 
	                 "id",  
	                 "luns", 
	                 null,  
	                 "physsize", 
	                 "status",}
	          )
	         }
	         )
	    ); //  addEMMetricMD
            
	    // Only name is filled; the other three of the four slots stay null.
	    metricName = "MGMT_EMX_CELL_IORM_CONFIG";

	    snapshotMD.addEMMetricMD(
	          new HarvesterEMMetricMD(
	          metricName,
	          HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
	          0.0F, 
	          new HarvesterOCMMetricMD [] {
	            new HarvesterOCMMetricMD(  
	              "cell_iorm_config",
	              new String[] {null, metricName}, 
	              new String[] {
	                  // additional query column mappings 
	                  "name", 
	                  null,
				  null,
				  null
	                  }
	           )
	          }
	          )
	     ); //  addEMMetricMD
	     
	     
            // PERIODIC with 30.0F, like the association entry of the 12 set; its QueryInfo reports
            // the metric ECM_TARGET_VERSIONS.
            snapshotMD.addEMMetricMD( 
          new HarvesterEMMetricMD( 
            "MGMT_ECM_TARGET_VERSIONS", 
            HarvesterEMMetricMD.Kinds.PERIODIC, 
            30.0F, 
            new HarvesterOCMMetricMD [] 
            { 
              new HarvesterOCMMetricMD(  
                  new QueryInfo() {
                     public String getMetricName() {return "ECM_TARGET_VERSIONS";}
                     // Builds the SQL again on every call. decode maps each listed ossversion
                     // string to the label paired with it and any other value to UNKNOWN. rownum <
                     // 2 keeps at most one row from the current snapshot (is_current='Y') matching
                     // the bound name, snapshot type and target type, in that bind order.
                     public String getQuery() {return new StringBuffer()
                         .append("select decode(data.ossversion,"
                             + "'OSS_11.2.1.2.1_LINUX.X64_100131', '11.2.1.2.1',"
                             + "'OSS_11.2.1.2.4_LINUX.X64_100413', '11.2.1.2.4',"
                             + "'OSS_11.2.1.2.6_LINUX.X64_100511', '11.2.1.2.6',"
                             + "'OSS_11.2.0.1.0_LINUX.X64_100818.1', '11.2.1.3.1',"
                             + "'OSS_11.2.2.1.1_LINUX.X64_101105', '11.2.2.1.1',"
                             + "'OSS_11.2.0.3.0_LINUX.X64_101206.2', '11.2.2.2.0',"
                             + "'OSS_11.2.2.2.2_LINUX.X64_110311', '11.2.2.2.2',"
                             + "'OSS_11.2.0.3.0_LINUX.X64_110422', '11.2.2.3.0',"
                             + "'UNKNOWN') ")
                         .append("from MGMT_ECM_GEN_SNAPSHOT s, MGMT_EMX_CELL_C_CONFIG data ")
                         .append("WHERE s.target_name = :tn ")
                         .append("AND s.snapshot_type = :st ")
                         .append("AND s.target_type = :tt ")
                         .append("AND s.is_current='Y' ")
                         .append("AND data.ecm_snapshot_id = s.snapshot_guid ")
                         .append("AND rownum < 2 ").toString();
                     }
                     public int getParameterLayout() {return 1;}
                     // One, matching the single decode column.
                     public int getColumnCount(){return 1;}
                  } 
              ) 
            } // HarvesterOCMMetricMD
           ) //  HarvesterEMMetricMD
           ); // addEMMetricMD
  }
}
