/*
 * Builds the harvester metadata for configuration snapshots of the "oracle_federation" target
 * type. createIDMOIFSnapshotMD makes a new HarvesterSnapshotMD from four type constants and passes
 * it to addOIFMetrics, which attaches fifteen EM metric descriptors: twelve ECM_HISTORICAL
 * configuration metrics, each with one OCM descriptor and a fixed column list, then three PERIODIC
 * ones, each with a name-only OCM descriptor. The two methods share only the object passed between
 * them and the logger, so each call returns a new, fully populated object. It follows the same
 * construction pattern as the directory harvester in this package, but with its own metric names
 * and columns.
 */
package oracle.sysman.ccr.gcharvester.ti.idm;

import oracle.sysman.ccr.gcharvester.HarvesterEMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterOCMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterSnapshotMD;

import org.apache.log4j.Category;

public class IdmOifHarvester
{
  /**
   * The EM and OCM constants hold identical strings for both target and snapshot type, yet they
   * are kept as separate constants.
   */
  public static final String ORACLE_OIF_TYPE          = "oracle_federation";
  public static final String ORACLE_OIF_SNAPSHOT_TYPE = "oracle_federation_config";
  static final String        OIF_OCM_TARGET_TYPE      = "oracle_federation";
  static final String        OIF_OCM_SNAPSHOT_TYPE    = "oracle_federation_config";

  /**
   * logging object for this class
   */
  private static final Category s_log = Category.getInstance(
    IdmOifHarvester.class.getName());

  public static HarvesterSnapshotMD createIDMOIFSnapshotMD()
  {
    // The message is a constant, so the guard only skips the logging call when INFO is off.
    if (s_log.isInfoEnabled())
      s_log.info("Comes to createIDMOIF");

    // Arguments go EM target type, EM snapshot type, OCM target type, OCM snapshot type; since
    // each pair here has equal values, a swap within the EM or OCM pair would not change the
    // result.
    HarvesterSnapshotMD ssMD = new HarvesterSnapshotMD(
      ORACLE_OIF_TYPE,
      ORACLE_OIF_SNAPSHOT_TYPE,
      OIF_OCM_TARGET_TYPE,
      OIF_OCM_SNAPSHOT_TYPE);

    // The object is returned only after addOIFMetrics has attached every metric.
    addOIFMetrics(ssMD);

    return ssMD;
  } // createIDMOIFSnapshotMD

  /**
   * Adds metrics to ssMD in a fixed sequence: server, data store, identity-provider and
   * service-provider configuration blocks, then associations, admin server JMX and web
   * application. The three locals are scratch values; each historical block sets all three before
   * use.
   */
  private static void addOIFMetrics(HarvesterSnapshotMD ssMD)
  {
    String metricName      = null;
    String hvstrViewName   = null;
    String hvstrMetricName = null;

    // Most EM metric names here carry an IAS_ segment, so metricName and hvstrViewName differ by
    // that segment.
    metricName      = "MGMT_IAS_OIF_SERVER_CONFIG";
    hvstrMetricName = "OIFServerConfigMetric";
    hvstrViewName   = "MGMT_OIF_SERVER_CONFIG";

    // Each historical entry pairs ECM_HISTORICAL with 0.0f; its single OCM descriptor gets
    // hvstrMetricName, a name array of null followed by metricName, and the column names (22
    // here).
    ssMD.addEMMetricMD(
      new HarvesterEMMetricMD(
        metricName,
        HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
        0.0f,
        new HarvesterOCMMetricMD[]
        {
          new HarvesterOCMMetricMD(
            hvstrMetricName,
            new String[] { null, metricName },
            new String[]
            {
              "SVR_HOST_NAME",
              "SVR_PORT",
              "SSL_ENABLED",
              "FORCE_SSL",
              "SOAP_PORT",
              "SOAP_SSL_ENABLED",
              "SOAP_FORCE_SSL",
              "SOAP_REQUIRE_CLIENT_CERT",
              "SERVER_CLOCK_DRIFT",
              "SESSION_TIMEOUT",
              "REQUEST_TIMEOUT",
              "DEFAULT_ENCRYPTION_METHOD",
              "LO_FAIL_ON_ERROR",
              "LO_RETURN_STATUS",
              "LO_LOCAL_LOGOUT_ONLY",
              "LO_PARALLEL_LOGOUT",
              "MAX_SOAP_CONNS",
              "MAX_SOAP_CONNS_PER_SVR",
              "PROXY_HOST",
              "PROXY_PORT",
              "PROXY_USERNAME",
              "NON_PROXY_HOSTS"
            })
        }));

    // Twenty columns: seven FED_ names first, then thirteen USR_ names.
    metricName      = "MGMT_IAS_OIF_DATASTORE_CONFIG";
    hvstrMetricName = "OIFDataStoreConfigMetric";
    hvstrViewName   = "MGMT_OIF_DATASTORE_CONFIG";

    ssMD.addEMMetricMD(
      new HarvesterEMMetricMD(
        metricName,
        HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
        0.0f,
        new HarvesterOCMMetricMD[]
        {
          new HarvesterOCMMetricMD(
            hvstrMetricName,
            new String[] { null, metricName },
            new String[]
            {
              "FED_LDAP_SVR_URL",
              "FED_BIND_DN",
              "FEDUSR_LDAP_RECORD_CTX",
              "FED_LDAP_CONTAINER_CLASS",
              "FED_LDAP_UNIQUE",
              "FED_LDAP_MAX_CONN",
              "FED_LDAP_CONNWAIT_TIMEOUT",
              "FED_RDBMS_JNDI",
              "USR_LDAP_SVR_URL",
              "USR_BIND_DN",
              "USR_LDAP_ID_ATTR",
              "USR_LDAP_DESC_ATTR",
              "USR_PERSON_OBJ_CLASS",
              "USR_BASE_DN",
              "USR_LDAP_MAX_CONN",
              "USR_LDAP_CONNWAIT_TIMEOUT",
              "USR_RDBMS_JNDI",
              "USR_RDBMS_LOGIN_TABLE",
              "USR_RDBMS_ID_ATTR",
              "USR_RDBMS_DESC_ATTR"
            })
        }));

    // Fourteen identity-provider columns; the column name REAUNTHICATE_AFTER is kept exactly as
    // written.
    metricName      = "MGMT_IAS_OIF_IDP_CONFIG";
    hvstrMetricName = "OIFIdPConfigMetric";
    hvstrViewName   = "MGMT_OIF_IDP_CONFIG";

    ssMD.addEMMetricMD(
      new HarvesterEMMetricMD(
        metricName,
        HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
        0.0f,
        new HarvesterOCMMetricMD[]
        {
          new HarvesterOCMMetricMD(
            hvstrMetricName,
            new String[] { null, metricName },
            new String[]
            {
              "ENABLE_IDP",
              "PROVIDER_ID",
              "ASSERTION_VALID",
              "REAUNTHICATE_AFTER",
              "SEND_SIGN_ASSERT",
              "ARTIFACT_TIMEOUT",
              "ENABLE_COMMON_DOMAIN",
              "COMMON_DOMAIN_URL",
              "COMMON_COOKIE_DOMAIN",
              "COMMON_DN_COOKIE_LIFETIME",
              "SSO_MODE",
              "SSO_USER_ATTR",
              "SSO_ATTR_VALUE",
              "FORCE_AUTHENTICATION"
            })
        }));

    // Twenty-one columns: eight ID-format and GET_ flags, six NAME_FORMAT_ flags, then consent,
    // encryption and signing settings.
    metricName      = "MGMT_IAS_OIF_IDPSAML20_ASSERT";
    hvstrMetricName = "OIFIdPSAML20AssertionMetric";
    hvstrViewName   = "MGMT_OIF_IDPSAML20_ASSERT";

    ssMD.addEMMetricMD(
      new HarvesterEMMetricMD(
        metricName,
        HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
        0.0f,
        new HarvesterOCMMetricMD[]
        {
          new HarvesterOCMMetricMD(
            hvstrMetricName,
            new String[] { null, metricName },
            new String[]
            {
              "ENABLED_ID_FORMATS",
              "DEFAULT_ID_FORMAT",
              "GET_X500_FROM_SESSION",
              "GET_EMAIL_FROM_SESSION",
              "GET_WINDOWS_FROM_SESSION",
              "GET_KERBEROS_FROM_SESSION",
              "GET_UNSPECIFIED_FROM_SESSION",
              "GET_CUSTOM_FROM_SESSION",
              "NAME_FORMAT_X500",
              "NAME_FORMAT_EMAIL",
              "NAME_FORMAT_WINDOWS",
              "NAME_FORMAT_KERBEROS",
              "NAME_FORMAT_UNSPECIFIED",
              "NAME_FORMAT_CUSTOM",
              "CUSTOM_NAME_ID_FORMAT",
              "FORCE_CONSENT_URL",
              "FORCE_CONSENT",
              "SEND_ENCRYPTED_ASSERTION",
              "SEND_ENCRYPTED_ATTRIBUTE",
              "SEND_ENCRYPTED_NAMEID",
              "SEND_SIGNED_ASSERTION"
            })
        }));

    // Twenty-five columns; the REQ_SIGN_ and SEND_SIGN_ names each cover REQ and RES over POST,
    // QUERY and SOAP, followed by two SEND_SIGN_RES_ASSERT names.
    metricName      = "MGMT_IAS_OIF_IDPSAML20_PROTO";
    hvstrMetricName = "OIFIdPSAML20ProtocolMetric";
    hvstrViewName   = "MGMT_OIF_IDPSAML20_PROTO";

    ssMD.addEMMetricMD(
      new HarvesterEMMetricMD(
        metricName,
        HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
        0.0f,
        new HarvesterOCMMetricMD[]
        {
          new HarvesterOCMMetricMD(
            hvstrMetricName,
            new String[] { null, metricName },
            new String[]
            {
              "SAML20_ENABLED",
              "REGISTER_NAMEID_ENABLED",
              "FED_TERM_PROTOCOL_ENABLED",
              "ATTR_QUERY_RESPONDER_ENABLED",
              "USE_IF_FOR_RESPONSE",
              "AUTHN_QUERY_RESPONDER_ENABLED",
              "ASSERTID_RESPONDER_ENABLED",
              "ENABLE_PROTOCOL_BINDINGS",
              "DEFAULT_BINDING",
              "DEFAULT_SSO_BINDING",
              "REQ_SIGN_AUTHNREQ",
              "REQ_SIGN_REQ_POST",
              "REQ_SIGN_REQ_QUERY",
              "REQ_SIGN_REQ_SOAP",
              "REQ_SIGN_RES_POST",
              "REQ_SIGN_RES_QUERY",
              "REQ_SIGN_RES_SOAP",
              "SEND_SIGN_REQ_POST",
              "SEND_SIGN_REQ_QUERY",
              "SEND_SIGN_REQ_SOAP",
              "SEND_SIGN_RES_POST",
              "SEND_SIGN_RES_QUERY",
              "SEND_SIGN_RES_SOAP",
              "SEND_SIGN_RES_ASSERT_POST",
              "SEND_SIGN_RES_ASSERT_SOAP"
            })
        }));

    // This metric name has no IAS_ segment, and since metricName also fills the OCM name array,
    // that array gets the same shorter form.
    metricName      = "MGMT_OIF_IDPSAML1X_ASSERTPROTO";
    hvstrMetricName = "OIFIdPSAML1xAssertProtoMetric";
    hvstrViewName   = "MGMT_OIF_IDPSAML1X_ASSERTPROTO";

    // The column list reuses many names from the SAML 2.0 assertion list but drops the KERBEROS
    // entries and adds SAML10/SAML11 and responder flags.
    ssMD.addEMMetricMD(
      new HarvesterEMMetricMD(
        metricName,
        HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
        0.0f,
        new HarvesterOCMMetricMD[]
        {
          new HarvesterOCMMetricMD(
            hvstrMetricName,
            new String[] { null, metricName },
            new String[]
            {
              "ENABLED_ID_FORMATS",
              "DEFAULT_ID_FORMAT",
              "GET_X500_FROM_SESSION",
              "GET_EMAIL_FROM_SESSION",
              "GET_WINDOWS_FROM_SESSION",
              "GET_UNSPECIFIED_FROM_SESSION",
              "GET_CUSTOM_FROM_SESSION",
              "NAME_FORMAT_X500",
              "NAME_FORMAT_EMAIL",
              "NAME_FORMAT_WINDOWS",
              "NAME_FORMAT_UNSPECIFIED",
              "NAME_FORMAT_CUSTOM",
              "CUSTOM_NAME_ID_FORMAT",
              "SEND_SIGNED_ASSERTION",
              "SAML11_ENABLED",
              "SAML10_ENABLED",
              "ATTR_QUERY_RESPONDER_ENABLED",
              "AUTHN_QUERY_RESPONDER_ENABLED",
              "ASSERTID_RESPONDER_ENABLED",
              "DEFAULT_SSO_BINDING",
              "REQ_SIGN_REQ_SOAP",
              "SEND_SIGN_RES_ASSERT_POST",
              "SEND_SIGN_RES_ASSERT_SOAP"
            })
        }));

    // Three columns. The OCM metric name is used exactly as spelled.
    metricName      = "MGMT_IAS_OIF_IDP_WSFED11PROP";
    hvstrMetricName = "OIFIdPWSFed11PopertyMetric";
    hvstrViewName   = "MGMT_OIF_IDP_WSFED11PROP";

    ssMD.addEMMetricMD(
      new HarvesterEMMetricMD(
        metricName,
        HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
        0.0f,
        new HarvesterOCMMetricMD[]
        {
          new HarvesterOCMMetricMD(
            hvstrMetricName,
            new String[] { null, metricName },
            new String[]
            {
              "ENABLE_WS_FED11",
              "SSO_TOKEN_TYPE",
              "WSFED_ASSERT_GENERATE"
            })
        }));

    // Fifteen service-provider columns; the trailing comma after the last name is legal in a Java
    // array initializer and adds no element.
    metricName      = "MGMT_IAS_OIF_SP_CONFIG";
    hvstrMetricName = "OIFSPConfigMetric";
    hvstrViewName   = "MGMT_OIF_SP_CONFIG";

    ssMD.addEMMetricMD(
      new HarvesterEMMetricMD(
        metricName,
        HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
        0.0f,
        new HarvesterOCMMetricMD[]
        {
          new HarvesterOCMMetricMD(
            hvstrMetricName,
            new String[] { null, metricName },
            new String[]
            {
              "ENABLE_SERVICE_PROVIDER",
              "PROVIDER_ID",
              "SSO_ASSERT_USER_MAP",
              "ANONYMOUS_USER_ID",
              "IGNORE_UNKNOWN_CONDITION",
              "REQUIRE_SIGN_ASSERTION",
              "DEFAULT_SSO_IDP",
              "IDP_DISC_SERVICE_ENABLED",
              "IDP_DISC_SERVICE_URL",
              "COMMON_DOMAIN_ENABLED",
              "COMMON_DOMAIN_URL",
              "ATTR_REQUESTER_ENABLED",
              "DEFAULT_ATTR_AUTHORITY",
              "DN_IDP_MAPPING",
              "AUTHMECH_IDP_MAPPING",
            })
        }));

    // Sixteen columns; several NAME_FORMAT_ names repeat those in the identity-provider lists, but
    // each descriptor owns its own array.
    metricName      = "MGMT_IAS_OIF_SPSAML20_ASSERT";
    hvstrMetricName = "OIFSPSAML20AssertionMetric";
    hvstrViewName   = "MGMT_OIF_SPSAML20_ASSERT";

    ssMD.addEMMetricMD(
      new HarvesterEMMetricMD(
        metricName,
        HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
        0.0f,
        new HarvesterOCMMetricMD[]
        {
          new HarvesterOCMMetricMD(
            hvstrMetricName,
            new String[] { null, metricName },
            new String[]
            {
              "MAP_USER_FED_IDENTITY",
              "AUTO_ACC_LINK_ENABLE",
              "USR_MAP_ATTRIBUTE",
              "ATTR_MAP_QUERY",
              "USR_MAP_NAMEID",
              "ENABLED_NAMEID_FORMATS",
              "NAME_FORMAT_X500",
              "NAME_FORMAT_EMAIL",
              "NAME_FORMAT_WINDOWS",
              "NAME_FORMAT_KERBEROS",
              "NAME_FORMAT_UNSPECIFIED",
              "NAME_FORMAT_CUSTOM",
              "CUSTOM_NAMEID_FORMAT",
              "ATTR_BASED_AUTHN_FAILURE",
              "IGNORE_UNKNOWN_COND",
              "REQUIRE_SIGNED_ASSERTION"
            })
        }));

    // Largest list in either file, thirty columns. The SEND_SIGN_ and REQUEST_SIGN_ groups each
    // cover REQ and RESP over POST, QUERY and SOAP, plus two REQUEST_SIGN_RESP_ASSERT names.
    metricName      = "MGMT_IAS_OIF_SPSAML20_PROTO";
    hvstrMetricName = "OIFSPSAML20ProtocolMetric";
    hvstrViewName   = "MGMT_OIF_SPSAML20_PROTO";

    ssMD.addEMMetricMD(
      new HarvesterEMMetricMD(
        metricName,
        HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
        0.0f,
        new HarvesterOCMMetricMD[]
        {
          new HarvesterOCMMetricMD(
            hvstrMetricName,
            new String[] { null, metricName },
            new String[]
            {
              "SAML20_ENABLED",
              "REGISTER_NAMEID_ENABLED",
              "FED_TERM_PROTOCOL_ENABLED",
              "SEND_ENCRYPT_NAMEID",
              "SEND_ENCRYPT_ATTR",
              "ALLOW_FED_CERATE",
              "FORCE_CONSENT_URL",
              "FORCE_CONSENT",
              "ENABLE_PROTOCOL_BINDINGS",
              "DEFAULT_BINDING",
              "DEFAULT_SSO_REQ_BINDING",
              "DEFAULT_SSO_RESP_BINDING",
              "DEFAULT_AUTH_REQ_NAMEID_FORMAT",
              "REQUEST_AUTH_MECH",
              "REQUEST_AUTH_COMP",
              "SEND_SIGN_AUTH_REQ",
              "SEND_SIGN_REQ_POST",
              "SEND_SIGN_REQ_QUERY",
              "SEND_SIGN_REQ_SOAP",
              "SEND_SIGN_RESP_POST",
              "SEND_SIGN_RESP_QUERY",
              "SEND_SIGN_RESP_SOAP",
              "REQUEST_SIGN_REQ_POST",
              "REQUEST_SIGN_REQ_QUERY",
              "REQUEST_SIGN_REQ_SOAP",
              "REQUEST_SIGN_RESP_POST",
              "REQUEST_SIGN_RESP_QUERY",
              "REQUEST_SIGN_RESP_SOAP",
              "REQUEST_SIGN_RESP_ASSERT_POST",
              "REQUEST_SIGN_RESP_ASSERT_SOAP"
            })
        }));

    // Like the identity-provider SAML 1.x metric, this name has no IAS_ segment; nineteen columns.
    metricName      = "MGMT_OIF_SPSAML1X_ASSERTPROTO";
    hvstrMetricName = "OIFSPSAML1xAssertProtoMetric";
    hvstrViewName   = "MGMT_OIF_SPSAML1X_ASSERTPROTO";

    ssMD.addEMMetricMD(
      new HarvesterEMMetricMD(
        metricName,
        HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
        0.0f,
        new HarvesterOCMMetricMD[]
        {
          new HarvesterOCMMetricMD(
            hvstrMetricName,
            new String[] { null, metricName },
            new String[]
            {
              "USR_MAP_ATTR",
              "ATTR_QUERY",
              "USR_MAP_NAMEID",
              "ENABLED_NAMEID_FORMATS",
              "NAME_FORMAT_X500",
              "NAME_FORMAT_EMAIL",
              "NAME_FORMAT_WINDOWS",
              "NAME_FORMAT_UNSPECIFIED",
              "NAME_FORMAT_CUSTOM",
              "CUSTOM_NAMEID_FORMAT",
              "ATTR_BASED_AUTH_FAILURE",
              "IGNORE_UNKNOWN_CONDITION",
              "REQUIRE_SIGN_ASSERT",
              "SAML10_ENABLED",
              "SAML11_ENABLED",
              "ENABLE_PROTOCOL_BINDINGS",
              "SEND_SIGN_REQ_SOAP",
              "REQUIRE_SIGN_RESP_ASSERT_POST",
              "REQUIRE_SIGN_RESP_ASSERT_SOAP"
            })
        }));

    // The smallest historical entry, a single column.
    metricName      = "MGMT_IAS_OIF_SP_WSFED11PROP";
    hvstrMetricName = "OIFSPWSFed11PopertyMetric";
    hvstrViewName   = "MGMT_OIF_SP_WSFED11PROP";

    ssMD.addEMMetricMD(
      new HarvesterEMMetricMD(
        metricName,
        HarvesterEMMetricMD.Kinds.ECM_HISTORICAL,
        0.0f,
        new HarvesterOCMMetricMD[]
        {
          new HarvesterOCMMetricMD(
            hvstrMetricName,
            new String[] { null, metricName },
            new String[]
            {
              "ENABLE_WS_FED11"
            })
        }));

    // Same EM metric name as the directory harvester's associations entry; only the OCM name
    // "oif_assocs" tells them apart. PERIODIC with 30.0f and a name-only OCM descriptor.
    metricName      = "MGMT_ECM_ASSOCIATIONS";
    hvstrMetricName = "oif_assocs";
    ssMD.addEMMetricMD(
      new HarvesterEMMetricMD(
        metricName,
        HarvesterEMMetricMD.Kinds.PERIODIC,
        30.0f,
        new HarvesterOCMMetricMD[]
        {
          new HarvesterOCMMetricMD(hvstrMetricName)
        }));

    // The OCM descriptor is named from hvstrViewName here; hvstrMetricName still holds
    // "oif_assocs" and is not passed.
    metricName    = "MGMT_OIF_ADMINSVRJMX";
    hvstrViewName = "OIFAdminServerJMX";

    ssMD.addEMMetricMD(
      new HarvesterEMMetricMD(
        metricName,
        HarvesterEMMetricMD.Kinds.PERIODIC,
        30.0f,
        new HarvesterOCMMetricMD[]
        {
          new HarvesterOCMMetricMD(hvstrViewName)
        }));

    // Last entry added; like the other PERIODIC entries it uses 30.0f and a name-only OCM
    // descriptor, so only hvstrMetricName is reset.
    metricName      = "MGMT_WEBLOGIC_APPLICATION";
    hvstrMetricName = "OIFWebApp";
    ssMD.addEMMetricMD(
      new HarvesterEMMetricMD(
        metricName,
        HarvesterEMMetricMD.Kinds.PERIODIC,
        30.0f,
        new HarvesterOCMMetricMD[]
        {
          new HarvesterOCMMetricMD(hvstrMetricName)
        }));
  } // addOIFMetrics
} // IdmOifHarvester
