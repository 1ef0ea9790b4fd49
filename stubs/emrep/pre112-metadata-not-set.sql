-- EM repository data: a pre-11.2 Grid Control (CORE 11.1.0.1.0) on which the GC harvester job
-- has not run yet, so the OCM metadata version (major_version, minor_version) is not set and no
-- target is staged. EM keeps My Oracle Support credentials, with which the job registers an
-- anonymously registered OCM home (the OCM server stand-in must know this user).
INSERT INTO mgmt_versions (component_name, version) VALUES ('CORE', '11.1.0.1.0');
INSERT INTO stub_em_credentials (set_name, attr_name, attr_value) VALUES ('MetalinkCreds', 'username', 'mos.admin@example.com');
INSERT INTO stub_em_credentials (set_name, attr_name, attr_value) VALUES ('MetalinkCreds', 'password', 'welcome1');
