-- Schema of the EM repository stand-in (H2 in Oracle mode, oracle.sysman.util.jdbc.EMRepository):
-- only the tables, columns and SQL functions that the GC harvester job's statements use (for the
-- targets: host, oracle_database and Oracle homes), and the stand-in EM SDK's own tables (stub_*).

-- EM's component versions; the job reads the CORE row (GCVersion).
CREATE TABLE mgmt_versions (component_name VARCHAR2(64), version VARCHAR2(64));

-- OCM upload properties: harv_error, major_version, minor_version, changes_ts,
-- last_full_resync_ts_gmt, and the settings that GCHarvesterEnv reads.
CREATE TABLE mgmt_ocm_upl_props (name VARCHAR2(64), str_value VARCHAR2(4000), num_value NUMBER, ts_value DATE);

-- OCM upload metadata that HarvesterMetadata.populateRepository writes.
CREATE TABLE mgmt_ocm_upl_md_tbls (target_type VARCHAR2(64), snapshot_type VARCHAR2(64), table_name VARCHAR2(64), kind NUMBER);
CREATE TABLE mgmt_ocm_upl_periodic_full (target_type VARCHAR2(64), snapshot_type VARCHAR2(64), table_name VARCHAR2(64),
  period NUMBER, last_update DATE);

-- Metrics tracked for upload, and the targets staged for shipment (idx from 1).
CREATE TABLE mgmt_ocm_upl_metrics (target_name VARCHAR2(256), target_type VARCHAR2(64), snapshot_type VARCHAR2(64),
  table_name VARCHAR2(64), addl_target_info VARCHAR2(1024), is_changed NUMBER);
CREATE TABLE mgmt_ocm_upl_metrics_tmp (target_name VARCHAR2(256), target_type VARCHAR2(64), idx NUMBER);

-- EM targets (discovered_name: 11.2+), their properties, and the Oracle VM guests the target batch query looks at.
CREATE TABLE mgmt_targets (target_guid RAW(16), target_name VARCHAR2(256), target_type VARCHAR2(64),
  display_name VARCHAR2(256), host_name VARCHAR2(256), timezone_region VARCHAR2(64), category_prop_1 VARCHAR2(64),
  discovered_name VARCHAR2(256));
CREATE TABLE mgmt_target_properties (target_guid RAW(16), property_name VARCHAR2(64), property_value VARCHAR2(1024),
  property_type VARCHAR2(64));
CREATE TABLE mgmt_virt_vm_master (server_pool_guid RAW(16), vm_uuid VARCHAR2(64));

CREATE ALIAS NLS_UPPER FOR 'oracle.sysman.util.jdbc.EMRepository.nlsUpper';
CREATE ALIAS NLS_LOWER FOR 'oracle.sysman.util.jdbc.EMRepository.nlsLower';
CREATE ALIAS FROM_TZ FOR 'oracle.sysman.util.jdbc.EMRepository.fromTz';
CREATE ALIAS SYS_EXTRACT_UTC FOR 'oracle.sysman.util.jdbc.EMRepository.sysExtractUtc';
CREATE ALIAS DBTIMEZONE FOR 'oracle.sysman.util.jdbc.EMRepository.dbTimezone';
CREATE ALIAS SESSIONTIMEZONE FOR 'oracle.sysman.util.jdbc.EMRepository.sessionTimezone';
CREATE ALIAS INSTR FOR 'oracle.sysman.util.jdbc.EMRepository.instr';
CREATE ALIAS TO_NUMBER FOR 'oracle.sysman.util.jdbc.EMRepository.toNumber';

-- The stand-in credential store (EMCredentialService, CredentialManager, TargetsSql): one row
-- an attribute of a credential. A stored secret has a cred_guid; a target's credential set has
-- target_name, target_type, set_name; My Oracle Support's has set_name 'MetalinkCreds'.
CREATE TABLE stub_em_credentials (cred_guid VARCHAR2(32), target_name VARCHAR2(256), target_type VARCHAR2(64),
  set_name VARCHAR2(64), stripe_name VARCHAR2(64), stripe_usage_name VARCHAR2(64),
  attr_name VARCHAR2(64), attr_value VARCHAR2(4000));

-- The proxy that the OMS uses to reach My Oracle Support, by protocol ('https', 'http').
CREATE TABLE stub_em_mos_proxy (protocol VARCHAR2(8), host VARCHAR2(256), port NUMBER,
  proxy_user VARCHAR2(256), proxy_password VARCHAR2(256));

-- 11.2+: the harvester's registrations with the OCM server (the GC default one, whose id is the
-- mgmt_ocm_upl_props row default_reg_id, and those of harvested target homes), and their targets.
CREATE TABLE em_ocm_registrations (rgtr_id NUMBER, hostname VARCHAR2(256), oracle_home VARCHAR2(1024),
  oracle_config_home VARCHAR2(1024), rgtr_typ VARCHAR2(32), gc_hostname VARCHAR2(256), gc_oracle_home VARCHAR2(1024),
  gc_rgtr_key VARCHAR2(64), org_id VARCHAR2(64), metalink_id VARCHAR2(256), csi VARCHAR2(64), client_key VARCHAR2(64),
  is_authenticated NUMBER, is_unique_csi NUMBER, is_fake_oh NUMBER, is_fake_host NUMBER, rgtr_status VARCHAR2(32),
  cipher_txt_id VARCHAR2(64), create_dt DATE, created_by VARCHAR2(64), update_dt DATE, updated_by VARCHAR2(64));
CREATE TABLE em_ocm_rgtr_target_map (rgtr_id NUMBER, target_guid RAW(16));
CREATE SEQUENCE em_ocm_registrations_seq;

-- 11.2+: target types whose targets OCM and EM both collect (converged), and the harvester's record of them.
CREATE TABLE mgmt_target_types (target_type VARCHAR2(64), ocm_gc_merged NUMBER);
CREATE TABLE em_ocm_target_types (target_type VARCHAR2(64), is_converged NUMBER, has_fake_oh NUMBER, has_fake_host NUMBER);

-- The per-target path of the job, for host, oracle_database and Oracle home targets.
-- Target associations (a database's RAC, RacDatabaseUtil).
CREATE TABLE mgmt_flat_target_assoc (source_target_guid RAW(16), assoc_target_guid RAW(16), is_membership NUMBER);

-- ECM snapshots: the host's host_configuration (pre-11.2, with its Oracle homes) and the general ones.
CREATE TABLE mgmt_ecm_snapshot (snapshot_guid RAW(16), target_name VARCHAR2(256), target_type VARCHAR2(64),
  snapshot_type VARCHAR2(64), start_timestamp DATE, is_current CHAR(1));
CREATE TABLE mgmt_ecm_gen_snapshot (snapshot_guid RAW(16), target_guid RAW(16), target_name VARCHAR2(256),
  target_type VARCHAR2(64), snapshot_type VARCHAR2(64), start_timestamp DATE, is_current CHAR(1));

-- Host configuration (ecm_snapshot_id: the snapshot's guid).
CREATE TABLE ecm$hist_hardware (ecm_snapshot_id RAW(16), hostname VARCHAR2(256), domain VARCHAR2(256),
  vendor_name VARCHAR2(128), system_config VARCHAR2(256), machine_architecture VARCHAR2(64), clock_freq_in_mhz NUMBER,
  memory_size_in_mb NUMBER, local_disk_space_in_gb NUMBER, cpu_count NUMBER, cpu_board_count NUMBER, iocard_count NUMBER);
CREATE TABLE ecm$hist_cpu_details (ecm_snapshot_id RAW(16), vendor_name VARCHAR2(128), freq_in_mhz NUMBER,
  ecache_in_mb NUMBER, impl VARCHAR2(128), revision VARCHAR2(64), mask VARCHAR2(64));
CREATE TABLE ecm$hist_iocard_details (ecm_snapshot_id RAW(16), vendor_name VARCHAR2(128), name VARCHAR2(128),
  freq_in_mhz NUMBER, bus VARCHAR2(64), revision VARCHAR2(64));
CREATE TABLE ecm$hist_nic_details (ecm_snapshot_id RAW(16), name VARCHAR2(64), flags VARCHAR2(256),
  max_transfer_unit NUMBER, inet_address VARCHAR2(64), mask VARCHAR2(64), broadcast_address VARCHAR2(64),
  mac_address VARCHAR2(64), hostname_aliases VARCHAR2(1024));
CREATE TABLE ecm$hist_os_summary (ecm_snapshot_id RAW(16), name VARCHAR2(128), vendor_name VARCHAR2(128),
  base_version VARCHAR2(64), update_level VARCHAR2(64), distributor_version VARCHAR2(128),
  max_swap_space_in_mb NUMBER, address_length_in_bits VARCHAR2(16));
CREATE TABLE ecm$hist_os_components (ecm_snapshot_id RAW(16), name VARCHAR2(256), type VARCHAR2(64),
  version VARCHAR2(64), installation_date DATE);
CREATE TABLE ecm$hist_fs_mount_details (ecm_snapshot_id RAW(16), resource_name VARCHAR2(256),
  mount_location VARCHAR2(256), type VARCHAR2(64), mount_options VARCHAR2(256));
CREATE TABLE ecm$hist_os_properties (ecm_snapshot_id RAW(16), type VARCHAR2(64), name VARCHAR2(256), value VARCHAR2(1024));
CREATE TABLE ecm$hist_os_registered_sw (ecm_snapshot_id RAW(16), name VARCHAR2(256), vendor_name VARCHAR2(128),
  version VARCHAR2(64), installation_date DATE, installed_location VARCHAR2(1024), description VARCHAR2(1024),
  vendor_software_specific_info VARCHAR2(1024));

-- The Oracle homes of a host's snapshot (containers) and their inventory.
CREATE TABLE mgmt_inv_container (container_guid RAW(16), snapshot_guid RAW(16), container_location VARCHAR2(1024),
  container_name VARCHAR2(256), is_clonable NUMBER, oui_platform NUMBER);
CREATE TABLE mgmt_inv_container_property (container_guid RAW(16), property_name VARCHAR2(64), property_value VARCHAR2(1024));
CREATE TABLE ecm$hist_inv_components (ecm_snapshot_id RAW(16), container_location VARCHAR2(1024), name VARCHAR2(256),
  version VARCHAR2(64), timestamp DATE, is_top_level VARCHAR2(1), external_name VARCHAR2(256), description VARCHAR2(1024),
  languages VARCHAR2(256), installed_location VARCHAR2(1024), installer_version VARCHAR2(64), min_deinstaller_version VARCHAR2(64));
CREATE TABLE ecm$hist_inv_patches (ecm_snapshot_id RAW(16), container_location VARCHAR2(1024), id VARCHAR2(64),
  upi VARCHAR2(64), timestamp DATE, is_rollbackable VARCHAR2(1));
CREATE TABLE ecm$hist_inv_patchsets (ecm_snapshot_id RAW(16), container_location VARCHAR2(1024), name VARCHAR2(256),
  version VARCHAR2(64), timestamp DATE, external_name VARCHAR2(256), description VARCHAR2(1024), min_deinstaller_version VARCHAR2(64));
CREATE TABLE mgmt_inv_component (component_guid RAW(16), container_guid RAW(16), name VARCHAR2(256), version VARCHAR2(64));
CREATE TABLE mgmt_inv_dependency_rule (referencer_guid RAW(16), dependee_guid RAW(16));
CREATE TABLE mgmt_inv_patchset (patchset_guid RAW(16), name VARCHAR2(256), version VARCHAR2(64));
CREATE TABLE mgmt_inv_versioned_patch (component_guid RAW(16), patchset_guid RAW(16), name VARCHAR2(256),
  version VARCHAR2(64), timestamp DATE, external_name VARCHAR2(256), description VARCHAR2(1024),
  installed_location VARCHAR2(1024), min_deinstaller_version VARCHAR2(64));
CREATE TABLE mgmt_inv_patch (patch_guid RAW(16), container_guid RAW(16), id VARCHAR2(64));
CREATE TABLE mgmt_inv_component_patch (patch_guid RAW(16), component_guid RAW(16));
CREATE TABLE mgmt_inv_patch_fixed_bug (patch_guid RAW(16), bug_number VARCHAR2(64));
-- The Oracle dictionary view that GcMetric asks whether ECM$HIST_INV_PATCHES has a UPI column.
CREATE VIEW user_tab_columns AS SELECT table_name, column_name FROM information_schema.columns WHERE table_schema = 'PUBLIC';

-- Database configuration (oracle_dbconfig; ecm_snapshot_id: the general snapshot's guid) and feature usage.
CREATE TABLE mgmt_db_controlfiles_ecm (ecm_snapshot_id RAW(16), file_name VARCHAR2(1024), status VARCHAR2(64), creation_date DATE);
CREATE TABLE mgmt_db_datafiles_ecm (ecm_snapshot_id RAW(16), file_name VARCHAR2(1024), status VARCHAR2(64),
  tablespace_name VARCHAR2(64), autoextensible VARCHAR2(8), increment_by NUMBER, max_file_size NUMBER);
CREATE TABLE mgmt_db_dbninstanceinfo_ecm (ecm_snapshot_id RAW(16), database_name VARCHAR2(64), global_name VARCHAR2(256),
  banner VARCHAR2(256), host_name VARCHAR2(256), instance_name VARCHAR2(64), startup_time DATE, logins VARCHAR2(16),
  log_mode VARCHAR2(16), open_mode VARCHAR2(16), characterset VARCHAR2(64), national_characterset VARCHAR2(64),
  default_temp_tablespace VARCHAR2(64));
CREATE TABLE mgmt_db_init_params_ecm (ecm_snapshot_id RAW(16), name VARCHAR2(128), value VARCHAR2(1024), isdefault VARCHAR2(8));
CREATE TABLE mgmt_db_license_ecm (ecm_snapshot_id RAW(16), sessions_max NUMBER, sessions_warning NUMBER,
  sessions_highwater NUMBER, users_max NUMBER);
CREATE TABLE mgmt_db_options_ecm (ecm_snapshot_id RAW(16), name VARCHAR2(128), selected VARCHAR2(8));
CREATE TABLE mgmt_db_redologs_ecm (ecm_snapshot_id RAW(16), group_num NUMBER, members NUMBER, file_name VARCHAR2(1024),
  logsize NUMBER, thread_num NUMBER);
CREATE TABLE mgmt_db_rollback_segs_ecm (ecm_snapshot_id RAW(16), rollname VARCHAR2(64), status VARCHAR2(16),
  tablespace_name VARCHAR2(64), extents NUMBER, initial_size NUMBER, next_size NUMBER, maximum_extents NUMBER,
  minimum_extents NUMBER, pct_increase NUMBER, optsize NUMBER, aveactive NUMBER, wraps NUMBER, shrinks NUMBER, aveshrink NUMBER);
CREATE TABLE mgmt_db_sga_ecm (ecm_snapshot_id RAW(16), sganame VARCHAR2(64), sgasize NUMBER);
CREATE TABLE mgmt_db_tablespaces_ecm (ecm_snapshot_id RAW(16), tablespace_name VARCHAR2(64), status VARCHAR2(16),
  contents VARCHAR2(16), extent_management VARCHAR2(16), allocation_type VARCHAR2(16), logging VARCHAR2(16),
  initial_ext_size NUMBER, next_extent NUMBER, increment_by NUMBER, max_extents NUMBER, min_extents NUMBER,
  min_extlen NUMBER, segment_space_management VARCHAR2(16), block_size NUMBER, bigfile VARCHAR2(8));
CREATE TABLE mgmt_ha_info_ecm (ecm_snapshot_id RAW(16), dbid NUMBER, log_mode VARCHAR2(16), force_logging VARCHAR2(8),
  database_role VARCHAR2(32), flashback_on VARCHAR2(8));
CREATE TABLE mgmt_ha_rman_config_ecm (ecm_snapshot_id RAW(16), name VARCHAR2(128), value VARCHAR2(1024));
CREATE TABLE mgmt_db_featureusage (target_guid RAW(16), collection_timestamp DATE, dbid NUMBER, name VARCHAR2(128),
  version VARCHAR2(64), detected_usages NUMBER, total_samples NUMBER, currently_used VARCHAR2(8), first_usage_date DATE,
  last_usage_date DATE, aux_count NUMBER, last_sample_date DATE, last_sample_period NUMBER);
-- 11.2+: the features that EM itself tracks.
CREATE TABLE mgmt_fu_registrations (feature_id NUMBER, feature_name VARCHAR2(128));
CREATE TABLE mgmt_fu_statistics (target_guid RAW(16), feature_id NUMBER, version VARCHAR2(64), detected_samples NUMBER,
  total_samples NUMBER, isused NUMBER, last_usage_date DATE, aux_count NUMBER, last_sample_date DATE, feature_info CLOB);
