-- EM repository data: an 11.2 Grid Control (CORE 11.2.0.1.0), upgraded from 11.1, on which the
-- GC harvester job ran before the upgrade (metadata version 6.0, change timestamps set) and not
-- since, so the harvester has no default registration with the OCM server yet; EM keeps no My
-- Oracle Support credentials. What the job's PL/SQL would have left: the tracking table
-- mgmt_ocm_upl_metrics (is_changed 1: the metric changed since the last run) and the targets
-- staged for shipment in mgmt_ocm_upl_metrics_tmp:
-- 1. host1.example.com, a Linux host, with its database home /u01/app/oracle/product/11.1.0/db_1
--    (the host's rows whose addl_target_info names the home);
-- 2. orcl.example.com, a database in that home.
INSERT INTO mgmt_versions (component_name, version) VALUES ('CORE', '11.2.0.1.0');
INSERT INTO mgmt_ocm_upl_props (name, num_value) VALUES ('major_version', 6);
INSERT INTO mgmt_ocm_upl_props (name, num_value) VALUES ('minor_version', 0);
INSERT INTO mgmt_ocm_upl_props (name, ts_value) VALUES ('changes_ts', TIMESTAMP '2024-05-01 10:00:00');
INSERT INTO mgmt_ocm_upl_props (name, ts_value) VALUES ('last_full_resync_ts_gmt', TIMESTAMP '2024-05-01 10:00:00');

INSERT INTO mgmt_targets (target_guid, target_name, target_type, display_name, host_name, timezone_region, category_prop_1) VALUES
  (HEXTORAW('6C1F3E2A9B8D4E5F8A7B6C5D4E3F2A1B'), 'host1.example.com', 'host', 'host1.example.com', 'host1.example.com', 'GMT', 'Linux'),
  (HEXTORAW('D1B2C3D4E5F60718293A4B5C6D7E8F90'), 'orcl.example.com', 'oracle_database', 'orcl', 'host1.example.com', 'Europe/Paris', NULL);
INSERT INTO mgmt_target_properties (target_guid, property_name, property_value, property_type) VALUES
  (HEXTORAW('D1B2C3D4E5F60718293A4B5C6D7E8F90'), 'OracleHome', '/u01/app/oracle/product/11.1.0/db_1', 'INSTANCE'),
  (HEXTORAW('D1B2C3D4E5F60718293A4B5C6D7E8F90'), 'DBName', 'orcl', 'INSTANCE'),
  (HEXTORAW('D1B2C3D4E5F60718293A4B5C6D7E8F90'), 'DBVersion', '11.1.0.7.0', 'INSTANCE');

-- host1's current host configuration (a general snapshot from 11.2 on), and the home in it
INSERT INTO mgmt_ecm_snapshot VALUES (HEXTORAW('A1000000000000000000000000000001'), 'host1.example.com', 'host',
  'host_configuration', TIMESTAMP '2024-04-30 08:15:00', 'Y');
INSERT INTO mgmt_ecm_gen_snapshot SELECT snapshot_guid, HEXTORAW('6C1F3E2A9B8D4E5F8A7B6C5D4E3F2A1B'), target_name, target_type,
  snapshot_type, start_timestamp, is_current FROM mgmt_ecm_snapshot;
INSERT INTO ecm$hist_hardware VALUES (HEXTORAW('A1000000000000000000000000000001'), 'host1', 'example.com', 'Oracle Corporation',
  'Sun Fire X4170 M2', 'x86_64', 2933, 32768, 584, 2, 1, 3);
INSERT INTO ecm$hist_os_summary VALUES (HEXTORAW('A1000000000000000000000000000001'), 'Oracle Linux', 'Oracle Corporation',
  '5.8', 'Update 8', 'Enterprise Linux Server release 5.8', 16383, '64-bit');
INSERT INTO ecm$hist_cpu_details VALUES (HEXTORAW('A1000000000000000000000000000001'), 'GenuineIntel', 2933, 12, 'Intel Xeon X5670', '2', NULL);
INSERT INTO mgmt_inv_container VALUES (HEXTORAW('C1000000000000000000000000000001'), HEXTORAW('A1000000000000000000000000000001'),
  '/u01/app/oracle/product/11.1.0/db_1', 'OraDb11g_home1', 1, 46);
INSERT INTO mgmt_inv_container_property VALUES (HEXTORAW('C1000000000000000000000000000001'), 'ARU_PLATFORM_ID', '226');
INSERT INTO ecm$hist_inv_components VALUES
  (HEXTORAW('A1000000000000000000000000000001'), '/u01/app/oracle/product/11.1.0/db_1', 'oracle.server', '11.1.0.7.0',
   TIMESTAMP '2009-03-02 11:20:00', 'Y', 'Oracle Database 11g', 'Installs an optional preconfigured starter database', 'en',
   '/u01/app/oracle/product/11.1.0/db_1', '11.1.0.7.0', '10.2.0.1.0'),
  (HEXTORAW('A1000000000000000000000000000001'), '/u01/app/oracle/product/11.1.0/db_1', 'oracle.rdbms', '11.1.0.7.0',
   TIMESTAMP '2009-03-02 11:21:00', 'N', 'Oracle Database 11g RDBMS', 'RDBMS files', 'en',
   '/u01/app/oracle/product/11.1.0/db_1', '11.1.0.7.0', '10.2.0.1.0');
INSERT INTO mgmt_inv_component VALUES
  (HEXTORAW('C2000000000000000000000000000001'), HEXTORAW('C1000000000000000000000000000001'), 'oracle.server', '11.1.0.7.0'),
  (HEXTORAW('C2000000000000000000000000000002'), HEXTORAW('C1000000000000000000000000000001'), 'oracle.rdbms', '11.1.0.7.0');
INSERT INTO mgmt_inv_dependency_rule VALUES (HEXTORAW('C2000000000000000000000000000001'), HEXTORAW('C2000000000000000000000000000002'));
INSERT INTO ecm$hist_inv_patches VALUES (HEXTORAW('A1000000000000000000000000000001'), '/u01/app/oracle/product/11.1.0/db_1',
  '9352179', '12419397', TIMESTAMP '2010-01-19 16:05:00', 'Y');
INSERT INTO mgmt_inv_patch VALUES (HEXTORAW('C3000000000000000000000000000001'), HEXTORAW('C1000000000000000000000000000001'), '9352179');
INSERT INTO mgmt_inv_component_patch VALUES (HEXTORAW('C3000000000000000000000000000001'), HEXTORAW('C2000000000000000000000000000002'));
INSERT INTO mgmt_inv_patch_fixed_bug VALUES (HEXTORAW('C3000000000000000000000000000001'), '8836308'),
  (HEXTORAW('C3000000000000000000000000000001'), '9173244');

-- orcl's current database configuration
INSERT INTO mgmt_ecm_gen_snapshot VALUES (HEXTORAW('B1000000000000000000000000000001'), HEXTORAW('D1B2C3D4E5F60718293A4B5C6D7E8F90'),
  'orcl.example.com', 'oracle_database', 'oracle_dbconfig', TIMESTAMP '2024-04-30 09:40:00', 'Y');
INSERT INTO mgmt_db_dbninstanceinfo_ecm VALUES (HEXTORAW('B1000000000000000000000000000001'), 'ORCL', 'ORCL.EXAMPLE.COM',
  'Oracle Database 11g Enterprise Edition Release 11.1.0.7.0 - 64bit Production', 'host1.example.com', 'orcl',
  TIMESTAMP '2024-04-02 06:30:00', 'ALLOWED', 'ARCHIVELOG', 'READ WRITE', 'AL32UTF8', 'AL16UTF16', 'TEMP');
INSERT INTO mgmt_db_init_params_ecm VALUES (HEXTORAW('B1000000000000000000000000000001'), 'db_block_size', '8192', 'FALSE'),
  (HEXTORAW('B1000000000000000000000000000001'), 'processes', '300', 'FALSE');
INSERT INTO mgmt_db_datafiles_ecm VALUES (HEXTORAW('B1000000000000000000000000000001'), '/u02/oradata/orcl/system01.dbf', 'AVAILABLE',
  'SYSTEM', 'YES', 1280, 32767);

INSERT INTO mgmt_ocm_upl_metrics (target_name, target_type, snapshot_type, table_name, addl_target_info, is_changed) VALUES
  ('host1.example.com', 'host', 'host_configuration', 'ECM$HIST_HARDWARE', NULL, 1),
  ('host1.example.com', 'host', 'host_configuration', 'ECM$HIST_OS_SUMMARY', NULL, 1),
  ('host1.example.com', 'host', 'host_configuration', 'ECM$HIST_CPU_DETAILS', NULL, 0),
  ('host1.example.com', 'host', 'host_configuration', 'ECM$HIST_INV_COMPONENTS', '/u01/app/oracle/product/11.1.0/db_1', 1),
  ('host1.example.com', 'host', 'host_configuration', 'ECM$HIST_INV_PATCHES', '/u01/app/oracle/product/11.1.0/db_1', 1),
  ('orcl.example.com', 'oracle_database', 'oracle_dbconfig', 'MGMT_DB_DBNINSTANCEINFO_ECM', NULL, 1),
  ('orcl.example.com', 'oracle_database', 'oracle_dbconfig', 'MGMT_DB_INIT_PARAMS_ECM', NULL, 1),
  ('orcl.example.com', 'oracle_database', 'oracle_dbconfig', 'MGMT_DB_DATAFILES_ECM', NULL, 0);
INSERT INTO mgmt_ocm_upl_metrics_tmp (target_name, target_type, idx) VALUES
  ('host1.example.com', 'host', 1), ('orcl.example.com', 'oracle_database', 2);
