/*
 * Holds the SQL and begin/end block text for the registration table em_ocm_registrations, its
 * target map em_ocm_rgtr_target_map and the key/value table mgmt_ocm_upl_props. Each constant uses
 * positional placeholders that callers must bind in the order they appear. The status literals
 * ('PENDING', 'PROXY', 'RGSTRD' and so on) match RegistrationDO's constants. Taken together the
 * statements move a registration through its statuses and flag the affected targets in
 * mgmt_ocm_upl_metrics for upload.
 */
package oracle.sysman.ccr.gcharvester.registration;

public class RegistrationSql
{
  /**
   * Takes the registration id, the target name and the target type. The nested select must yield
   * at most one guid, or the insert fails; if no target matches, a null guid is inserted.
   */
  static final String  ADD_TARGET_TO_RGST = "insert into em_ocm_rgtr_target_map(rgtr_id, target_guid) values( ?, (select target_guid from mgmt_targets where target_name = ? and " +
                                "target_type = ? ))";
  /**
   * A sequence name, not a statement, so callers must build their own select around it.
   */
  static final String  RGTR_SEQ = "EM_OCM_REGISTRATIONS_SEQ";
  /**
   * The 18 columns follow RegistrationDO's field order, GC_RGTR_KEY holding gcGuid, and the 19th
   * placeholder is CREATED_BY; CREATE_DT comes from sysdate.
   */
  static final String INSERT_RGTR = "insert into em_ocm_registrations(RGTR_ID, HOSTNAME, ORACLE_HOME, ORACLE_CONFIG_HOME, RGTR_TYP, GC_HOSTNAME, " +
     "GC_ORACLE_HOME, GC_RGTR_KEY, ORG_ID, METALINK_ID, CSI, CLIENT_KEY, " +
     "IS_AUTHENTICATED, IS_UNIQUE_CSI, IS_FAKE_OH, IS_FAKE_HOST, RGTR_STATUS, CIPHER_TXT_ID," +
     " CREATE_DT, CREATED_BY) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, sysdate, ?)";
  static final String  REPO_URL = "select str_value from mgmt_ocm_upl_props where name = 'gc_repo_url'";
  static final String  INSERT_REPO_URL = "insert into mgmt_ocm_upl_props(name, str_value) values('gc_repo_url',?)";
  /**
   * Changes no rows when the 'gc_repo_url' entry does not exist yet, so INSERT_REPO_URL is needed
   * the first time.
   */
  static final String  UPDATE_REPO_URL = "update mgmt_ocm_upl_props set str_value = ? where name = 'gc_repo_url'";
  /**
   * Ends with a space so that joins and where clauses can be appended; readers of its results
   * depend on this column order.
   */
  private static final String REG_QUERY_BASE = "select r.RGTR_ID, r.HOSTNAME, r.ORACLE_HOME, r.ORACLE_CONFIG_HOME, r.RGTR_TYP, r.GC_HOSTNAME, " +
        "r.GC_ORACLE_HOME, r.GC_RGTR_KEY, r.ORG_ID, r.METALINK_ID, r.CSI, r.CLIENT_KEY, " +
        "r.IS_AUTHENTICATED, r.IS_UNIQUE_CSI, r.IS_FAKE_OH, r.IS_FAKE_HOST, r.RGTR_STATUS, " +
        "r.CIPHER_TXT_ID from em_ocm_registrations r ";
  static final String  REG_BY_ID = REG_QUERY_BASE + " where r.RGTR_ID = ?";
  /**
   * Finds the default registration through the num_value of the 'default_reg_id' entry, which
   * INSERT_DEFAULT_ID_PROP writes.
   */
  static final String  REG_DEFAULT = REG_QUERY_BASE + ", mgmt_ocm_upl_props p where r.RGTR_ID = p.num_value and p.name = 'default_reg_id'";
  static final String  REG_BY_TARGET = REG_QUERY_BASE + ", em_ocm_rgtr_target_map m, mgmt_targets t where r.RGTR_ID = m.rgtr_id and m.target_guid = t.target_guid and " +
                    "t.target_name = ? and t.target_type = ?";
  /**
   * Matches only records shaped like those from getProxyRegrInstance and cloneRegistration: config
   * home 'NONE' and type 'GC'.
   */
  static final String REG_BY_HOST_AND_OH = REG_QUERY_BASE + " where r.hostname = ? and r.oracle_home = ? and r.oracle_config_home = 'NONE' and RGTR_TYP = 'GC'";
  static final String REG_BY_HOST = REG_QUERY_BASE + " where r.hostname = ? and RGTR_TYP = 'GC'";
  /**
   * Takes one registration id, gathers every target mapped to it with that registration's csi, and
   * writes them all in one bulk property update.
   */
  static final String GC_TRGT_PROP_UPDATE =
          "DECLARE "+ 
          "l_prop_error               NUMBER; "+
          "l_prop_error_record        MGMT_TARGET_PROPERTY_OBJ; "+
          "l_prop_obj_array           MGMT_TARGET_PROPERTY_OBJ_ARRAY; "+
          "begin " +
          "select MGMT_TARGET_PROPERTY_OBJ(t.target_name, "+
          "           t.target_type, " +
          "           em_properties.csi_display_name, " +
          "           mgmt_properties.INSTANCE, " +
          "           r.csi) " +
          "    bulk collect into l_prop_obj_array " +
          "    from em_ocm_registrations r, " +
          "         em_ocm_rgtr_target_map m, " +
          "         mgmt_targets t " +
          "    where r.rgtr_id = ? " +
          "     and m.rgtr_id = r.rgtr_id " +
          "     and t.target_guid = m.target_guid; " +
          "    em_properties.bulk_update_properties  " +
          "(l_prop_obj_array,l_prop_error,l_prop_error_record); " +
          " END; ";

  static final String INSERT_DEFAULT_ID_PROP = "insert into mgmt_ocm_upl_props(name, num_value) values('default_reg_id', ?)";
  static final String GC_NEW_TARGET_CSI_PROP_UPDATE = 
    "begin mgmt_properties.set_target_property(?, ?, mgmt_properties.ORCL_GTP_CSI, mgmt_properties.INSTANCE, ?); end;";
  static final String DELETE_CHNG_TS = "delete from mgmt_ocm_upl_props where name = 'changes_ts'";
  /**
   * Identical to UPDATE_RGTR except that it also overwrites PENDING rows. Bind 17 column values in
   * order, then UPDATED_BY, then RGTR_ID last.
   */
  static final String UPDATE_RGTR_FORCE = "update em_ocm_registrations set " +
  "HOSTNAME = ?, ORACLE_HOME = ?, ORACLE_CONFIG_HOME = ?, RGTR_TYP = ?, " +
  "GC_HOSTNAME = ?, GC_ORACLE_HOME = ?, GC_RGTR_KEY = ?, ORG_ID = ?, " +
  "METALINK_ID = ?, CSI = ?, CLIENT_KEY = ?, IS_AUTHENTICATED = ?, IS_UNIQUE_CSI = ?, " +
  "IS_FAKE_OH = ?, IS_FAKE_HOST = ?, RGTR_STATUS = ?, CIPHER_TXT_ID = ?, " +
  "UPDATE_DT = sysdate, UPDATED_BY = ?  " +
  "where RGTR_ID = ?";
  
  /**
   * On a row whose status is 'PENDING' this updates zero rows, so the caller's row count shows
   * whether the change applied.
   */
  static final String UPDATE_RGTR = "update em_ocm_registrations set " +
  "HOSTNAME = ?, ORACLE_HOME = ?, ORACLE_CONFIG_HOME = ?, RGTR_TYP = ?, " +
  "GC_HOSTNAME = ?, GC_ORACLE_HOME = ?, GC_RGTR_KEY = ?, ORG_ID = ?, " +
  "METALINK_ID = ?, CSI = ?, CLIENT_KEY = ?, IS_AUTHENTICATED = ?, IS_UNIQUE_CSI = ?, " +
  "IS_FAKE_OH = ?, IS_FAKE_HOST = ?, RGTR_STATUS = ?, CIPHER_TXT_ID = ?, " +
  "UPDATE_DT = sysdate, UPDATED_BY = ?  " +
  "where RGTR_ID = ? and RGTR_STATUS != 'PENDING'";
  
  /**
   * Binds csi, cipher id, updater, host, home and config home. It sets both flags to 1 and the
   * status to 'PENDING'. Once a row is PENDING a second run matches nothing until PROCESS_PENDING
   * renames it.
   */
  static final String RESYNC_REG = "UPDATE em_ocm_registrations " +
  "set CSI = ?, CIPHER_TXT_ID = ?, IS_AUTHENTICATED = 1, IS_UNIQUE_CSI = 1, " +
  "UPDATED_BY = ?, UPDATE_DT = sysdate, RGTR_STATUS = 'PENDING' " +
  "WHERE HOSTNAME = ? and ORACLE_HOME = ? and ORACLE_CONFIG_HOME = ? and " +
  "RGTR_TYP = 'GC' and RGTR_STATUS != 'PENDING'" ;

  /**
   * Has no key in its where clause, so it rewrites every 'GC' row whose status is PROXY. Setting
   * status to 'PROXY_FULL' makes PROCESS_PENDING flag their targets.
   */
  static final String UPDATE_PROXY_REG = "UPDATE em_ocm_registrations " +
  "set CSI = ?, ORG_ID = ?, IS_AUTHENTICATED = ?, IS_UNIQUE_CSI = ?, " +
  "UPDATED_BY = ?, UPDATE_DT = sysdate, RGTR_STATUS = ? ,METALINK_ID =  ? " +
  "WHERE RGTR_TYP = 'GC' and RGTR_STATUS = 'PROXY'" ;
  
  
  /**
   * Has no placeholders; it covers the targets of every 'GC' row whose status is PROXY or
   * PROXY_FULL.
   */
  static final String UPDATE_PROXY_TARGET_PROP =
          "DECLARE "+ 
          "l_prop_error               NUMBER; "+
          "l_prop_error_record        MGMT_TARGET_PROPERTY_OBJ; "+
          "l_prop_obj_array           MGMT_TARGET_PROPERTY_OBJ_ARRAY; "+
          "begin " +
          "select MGMT_TARGET_PROPERTY_OBJ(t.target_name, "+
          "           t.target_type, " +
          "           em_properties.csi_display_name, " +
          "           mgmt_properties.INSTANCE, " +
          "           r.csi) " +
          "    bulk collect into l_prop_obj_array " +
          "    from em_ocm_registrations r, " +
          "         em_ocm_rgtr_target_map m, " +
          "         mgmt_targets t " +
          "    where r.rgtr_typ = 'GC' " +
          "     and r.rgtr_status in ('PROXY' , 'PROXY_FULL') " +
          "     and m.rgtr_id = r.rgtr_id " +
          "     and t.target_guid = m.target_guid; " +
          "    em_properties.bulk_update_properties  " +
          "(l_prop_obj_array,l_prop_error,l_prop_error_record); " +
          " END; ";
                    
          /**
           * First renames PENDING to PENDING2 and PENDING_FULL to PENDING_FULL2, because the MERGE
           * only selects the renamed statuses and PROXY_FULL. The MERGE then sets is_changed on
           * existing metric rows only, since it has no insert branch. Only after that are
           * PENDING_FULL2 reset to RGSTRD and PROXY_FULL to PROXY. A PENDING row ends at PENDING2,
           * and a PENDING_FULL row ends at RGSTRD with its targets flagged.
           */
          static final String PROCESS_PENDING = "BEGIN \n"+
          "update em_ocm_registrations set rgtr_status = 'PENDING2' where rgtr_status = 'PENDING'; \n" +
          "update em_ocm_registrations set rgtr_status = 'PENDING_FULL2'  where rgtr_status = 'PENDING_FULL';"+" \n" +
          "MERGE into mgmt_ocm_upl_metrics p " +
          "using ( " +
          "select t.target_name as target_name, t.target_type as target_type from em_ocm_registrations r, " +
          "em_ocm_rgtr_target_map m, mgmt_targets t where r.rgtr_status " +
          "in( 'PENDING2' , 'PENDING_FULL2', 'PROXY_FULL') " +
          "and r.RGTR_ID = m.rgtr_id and m.target_guid = t.target_guid) tab " +
          "on ( p.target_name = tab.target_name and p.target_type = tab.target_type) " +
          "WHEN MATCHED THEN UPDATE SET p.is_changed = 1; \n" +
          "update em_ocm_registrations  set rgtr_status = 'RGSTRD' where rgtr_status = 'PENDING_FULL2';"+" \n" +
          "update em_ocm_registrations  set rgtr_status = 'PROXY' where rgtr_status = 'PROXY_FULL';"+" \n" +
          "END; \n";
          
  /**
   * Binds the new id, then the old id. It copies the mappings, and the old ones stay until they
   * are removed, for example by DELETE_REG.
   */
  static final String MOVE_TARGETS =  "insert into em_ocm_rgtr_target_map(rgtr_id, target_guid) " +
          "select ?, target_guid from em_ocm_rgtr_target_map where rgtr_id = ?";
  /**
   * Both placeholders take the same id; the mappings are removed before the registration row
   * itself.
   */
  static final String DELETE_REG =  "begin \n" +
          "delete from em_ocm_rgtr_target_map where rgtr_id = ?; \n" +
          "delete from em_ocm_registrations where rgtr_id = ?; \n" +
          "end; \n";

  static final  String GET_RESYNC_SIGNAL = "select str_value from mgmt_ocm_upl_props where name = 'resynWithOCMCollector'";
  /**
   * Inserts the entry or updates it in one statement; both placeholders normally carry the same
   * value.
   */
  static final String UPDATE_RESYNC_SIGNAL = "MERGE INTO mgmt_ocm_upl_props p " +
  " USING dual " +
  "ON ( name = 'resynWithOCMCollector' ) " +
  "WHEN MATCHED THEN UPDATE SET p.str_value = ? " +
  "WHEN NOT MATCHED THEN INSERT (name, str_value) " +
  "VALUES ('resynWithOCMCollector', ?)";
  
  /**
   * Sets the same is_changed flag that PROCESS_PENDING sets, here for one target's name and type.
   */
  static final String TRIGGER_FULLE_COLL = "update mgmt_ocm_upl_metrics set is_changed = 1 " +
  "where target_name = ? and target_type = ?";
  
  /**
   * Binds the id, the target name, the target type and the id again. The registration row is
   * deleted only once no mapping remains: with two targets, the first call keeps the row and the
   * second removes it.
   */
  static final String DELETE_FRM_RGTR = "begin " + "\n" +
  "delete from em_ocm_rgtr_target_map " +
  "where rgtr_id = ? " +
  "and target_guid in (select target_guid from mgmt_targets where target_name = ? and target_type = ?); "+ "\n" +
  "delete from em_ocm_registrations r where r.rgtr_id = ? and not exists " +
  "(select 'x' from em_ocm_rgtr_target_map where rgtr_id = r.rgtr_id);"+" \n" +
  "end;\n";
}
