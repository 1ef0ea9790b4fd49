-- Schema of the EM repository stand-in (H2 in Oracle mode, oracle.sysman.util.jdbc.EMRepository):
-- only the tables, columns and SQL functions that the GC harvester job's statements use, up to
-- the target batch query, and the stand-in EM SDK's own tables (stub_*).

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

-- EM targets, their properties, and the Oracle VM guests the target batch query looks at.
CREATE TABLE mgmt_targets (target_guid RAW(16), target_name VARCHAR2(256), target_type VARCHAR2(64),
  display_name VARCHAR2(256), host_name VARCHAR2(256), timezone_region VARCHAR2(64), category_prop_1 VARCHAR2(64));
CREATE TABLE mgmt_target_properties (target_guid RAW(16), property_name VARCHAR2(64), property_value VARCHAR2(1024));
CREATE TABLE mgmt_virt_vm_master (server_pool_guid RAW(16), vm_uuid VARCHAR2(64));

CREATE ALIAS NLS_UPPER FOR 'oracle.sysman.util.jdbc.EMRepository.nlsUpper';
CREATE ALIAS NLS_LOWER FOR 'oracle.sysman.util.jdbc.EMRepository.nlsLower';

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
