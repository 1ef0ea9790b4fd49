-- EM repository data: a pre-11.2 Grid Control (CORE 11.1.0.1.0) on which the GC harvester job
-- has run before (metadata version 6.0, change timestamps set), with a host whose changed
-- metric is staged for shipment in mgmt_ocm_upl_metrics_tmp.
INSERT INTO mgmt_versions (component_name, version) VALUES ('CORE', '11.1.0.1.0');
INSERT INTO mgmt_ocm_upl_props (name, num_value) VALUES ('major_version', 6);
INSERT INTO mgmt_ocm_upl_props (name, num_value) VALUES ('minor_version', 0);
INSERT INTO mgmt_ocm_upl_props (name, ts_value) VALUES ('changes_ts', TIMESTAMP '2024-05-01 10:00:00');
INSERT INTO mgmt_ocm_upl_props (name, ts_value) VALUES ('last_full_resync_ts_gmt', TIMESTAMP '2024-05-01 10:00:00');
INSERT INTO mgmt_targets (target_guid, target_name, target_type, display_name, host_name, timezone_region, category_prop_1)
  VALUES (HEXTORAW('6C1F3E2A9B8D4E5F8A7B6C5D4E3F2A1B'), 'host1.example.com', 'host', 'host1.example.com',
          'host1.example.com', 'GMT', 'Linux');
INSERT INTO mgmt_ocm_upl_metrics (target_name, target_type, snapshot_type, table_name, is_changed)
  VALUES ('host1.example.com', 'host', 'host_configuration', 'ECM$HIST_HARDWARE', 1);
INSERT INTO mgmt_ocm_upl_metrics_tmp (target_name, target_type, idx) VALUES ('host1.example.com', 'host', 1);
