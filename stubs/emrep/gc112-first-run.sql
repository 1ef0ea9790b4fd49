-- EM repository data: an 11.2 Grid Control (CORE 11.2.0.1.0), upgraded from 11.1, on which the
-- GC harvester job ran before the upgrade (metadata version 6.0, change timestamps set) and not
-- since, so the harvester has no default registration with the OCM server yet. No target is
-- staged, and EM keeps no My Oracle Support credentials: the default registration follows the
-- OCM home's (anonymous, or with its cipher text when it is registered).
-- A database home on db01.example.com is registered for its targets (registration type GC): the
-- OCM server can ask the harvester to sync it up with a client action (its host, home, config
-- home NONE, CSI and cipher text), which sets it PENDING.
INSERT INTO mgmt_versions (component_name, version) VALUES ('CORE', '11.2.0.1.0');
INSERT INTO mgmt_ocm_upl_props (name, num_value) VALUES ('major_version', 6);
INSERT INTO mgmt_ocm_upl_props (name, num_value) VALUES ('minor_version', 0);
INSERT INTO mgmt_ocm_upl_props (name, ts_value) VALUES ('changes_ts', TIMESTAMP '2024-05-01 10:00:00');
INSERT INTO mgmt_ocm_upl_props (name, ts_value) VALUES ('last_full_resync_ts_gmt', TIMESTAMP '2024-05-01 10:00:00');
INSERT INTO mgmt_targets (target_guid, target_name, target_type, display_name, host_name, timezone_region, category_prop_1)
  VALUES (HEXTORAW('2B7C4D1E8F9A4B3C9D8E7F6A5B4C3D2E'), 'orcl.example.com', 'oracle_database', 'orcl',
          'db01.example.com', 'GMT', NULL);
INSERT INTO em_ocm_registrations (rgtr_id, hostname, oracle_home, oracle_config_home, rgtr_typ, is_authenticated,
  is_unique_csi, is_fake_oh, is_fake_host, rgtr_status, create_dt, created_by)
  VALUES (em_ocm_registrations_seq.NEXTVAL, 'db01.example.com', '/u01/app/oracle/product/11.2.0/dbhome_1', 'NONE', 'GC',
          0, 0, 0, 0, 'RGSTRD', TIMESTAMP '2024-05-01 10:00:00', '<GCHarvesterJob>');
INSERT INTO em_ocm_rgtr_target_map (rgtr_id, target_guid)
  VALUES (em_ocm_registrations_seq.CURRVAL, HEXTORAW('2B7C4D1E8F9A4B3C9D8E7F6A5B4C3D2E'));
