/*
 * Holds, for one metric pulled from the GC repository, a SQL text, a number telling which named
 * bind variables that text uses, and the number of columns it returns. Each constructor fills
 * these once. The array constructors assemble a SELECT through generateSql. The name-only
 * constructor dispatches to one of a fixed set of hand-written builders. The QueryInfo constructor
 * copies ready values. Several builders branch on GCVersion.pre11_2GC(), so the text depends on
 * the repository version at construction time. Callers read the results through package-private
 * getters and may swap the text with setEmToOcmQuery, which leaves layout and column count as they
 * were.
 */
package oracle.sysman.ccr.gcharvester;

import oracle.sysman.ccr.gcharvester.util.GCVersion;

import org.apache.log4j.Category;

/**
 * Metadata for one OCM metric: its name, the query extracting it from the
 * GC repository, the parameter layout of that query and the column count.
 */
public class HarvesterOCMMetricMD
{
	/** log class for this.class */
	private static final Category s_log = Category.getInstance(
			HarvesterOCMMetricMD.class.getName());

	/**
	 * Markers of an already qualified column. generateSql and both pre-11.2 OVM builders prepend
	 * TABLE1_PREFIX to any non-null column that starts with none of these three. So "name" becomes
	 * "t1.name", while "t2.ver" and "(TO_CHAR(...))" pass through unchanged.
	 */
	private static final String TABLE1_PREFIX = "t1.";
	private static final String TABLE2_PREFIX = "t2.";
	private static final String OPEN_PAREN    = "(";
    /**
     * Oracle date mask placed inside the TO_CHAR wrappers of date columns, so those columns come
     * back as text rather than DATE values.
     */
    private static final String AGENT_DATE_FORMAT = "YYYY-MM-DD HH24:MI:SS";
	
	/** Name of the metric */
	private String m_name;

	/** Query used to extract the metric from the GC repository */
	private String m_emToOcmQuery;

	/** 
	 * Parameterization layout to be used when binding the named variables (e.g. ''hp''(for host) 
	 * or ''tt''(for target type)) of the query with their actual values.
	 */
	private int m_emToOcmQueryParamLayout;

	/** The number of columns the OCM metric consists of */
	private int m_ocmColumnCount;

	/**
	 * Builds the query for the given metric from its source tables and columns.
	 * @param name mandatory
	 * @param fromTables source tables; the first one is the snapshot table
	 * @param columns mandatory 
	 */
	public HarvesterOCMMetricMD(String name, String[] fromTables, String[] columns)
	{
		// invoking generic constructor
		this(name, fromTables, columns, false, null, null);
	}

	/**
	 * Builds the query for a host target metric from its source tables and columns.
	 * The flag is not evaluated; the host target query is always built.
	 * @param name mandatory
	 * @param fromTables source tables; the first one is the snapshot table
	 * @param columns mandatory 
	 * @param hostTarget not evaluated
	 */
	public HarvesterOCMMetricMD(String name, String[] fromTables, String[] columns, boolean hostTarget)
	{
		// invoking generic constructor
		this(name, fromTables, columns, true, null, null);
	}

	/**
	 * Builds the query for the given metric from its source tables and columns.
	 * @param name mandatory
	 * @param fromTables source tables; the first one is the snapshot table
	 * @param columns mandatory 
	 * @param targetType can be either null or not (OVM target types is the only use case for the latter).
	 */
	public HarvesterOCMMetricMD(String name, String[] fromTables, String[] columns, String targetType)
	{
		// invoking generic constructor
		this(name, fromTables, columns, false, targetType, null);
	}

	/**
	 * Builds the query for the given metric from its source tables and columns.
	 * @param name mandatory
	 * @param fromTables source tables; the first one is the snapshot table
	 * @param columns mandatory 
	 * @param targetType can be either null or not (OVM target types is the only use case for the latter).
	 * @param snapshotType snapshot type used by the OVM server query
	 */
	public HarvesterOCMMetricMD(String name, String[] fromTables, String[] columns, String targetType, String snapshotType)
	{
		// invoking generic constructor
		this(name, fromTables, columns, false, targetType, snapshotType);
	}

	/**
	 * Generic constructor which builds the query for the given metric from its source tables and columns.
	 * @param metricName_p mandatory
	 * @param fromTables source tables; the first one is the snapshot table
	 * @param columns mandatory 
	 * @param hostTarget set to TRUE for the host target metrics, FALSE for others
	 * @param targetType can be either null or not (OVM target types is the only use case for the latter).
	 * @param snapshotType snapshot type used by the OVM server query
	 */
	public HarvesterOCMMetricMD(String metricName_p, String[] fromTables, String[] columns,
			boolean hostTarget, String targetType, String snapshotType)
	{
		// Only the name is checked here. A null columns array fails with a NullPointerException at
		// columns.length. A null or empty fromTables fails inside generateSql, because every path
		// there reads fromTables[0].
		if (metricName_p == null)
			throw new IllegalArgumentException("GC OCM Harvester: invalid parameter passed to HarvesterOCMMetricMD constructor");

		m_name           = metricName_p;
		// The count comes from the caller's array with null entries included. This works because
		// the builders emit a NULL placeholder for each null, so the result row keeps exactly this
		// many columns in array order.
		m_ocmColumnCount = columns.length;

		// Sets both m_emToOcmQuery and m_emToOcmQueryParamLayout. The layout depends on the branch
		// taken: 1 for the generic query, 8 for the pre-11.2 oracle_vm_guest query, and 5 for the
		// pre-11.2 server query.
		generateSql(fromTables, columns, hostTarget, targetType, snapshotType);
	}

	/**
	 * Takes the metric name, query, parameter layout and column count from the given QueryInfo.
	 * @param queryInfo_p mandatory; its parameter layout must lie between 1 and 8
	 */
	public HarvesterOCMMetricMD(QueryInfo queryInfo_p)
	{
		// Only the object and its layout range are validated. Name, query and column count are
		// stored as QueryInfo returns them, so a null name is accepted on this path, unlike the
		// other constructors.
		if (queryInfo_p == null)
			throw new IllegalArgumentException("GC OCM Harvester: invalid parameter passed to HarvesterOCMMetricMD constructor(QueryInfo)");
		if (queryInfo_p.getParameterLayout() < 1 || queryInfo_p.getParameterLayout() > 8)
			throw new IllegalArgumentException("GC OCM Harvester: Incorrect value of QueryInfo.getParameterLayout()");

		m_name                    = queryInfo_p.getMetricName();
		m_emToOcmQuery            = queryInfo_p.getQuery();
		m_emToOcmQueryParamLayout = queryInfo_p.getParameterLayout();
		m_ocmColumnCount          = queryInfo_p.getColumnCount();
	}

	/**
	 * Builds the predefined query for the given metric name. Association metrics
	 * are renamed to ECM_ASSOCIATIONS, web application metrics to Application.
	 * Unknown names leave the query unset.
	 * @param metricName_p mandatory
	 */
	public HarvesterOCMMetricMD(String metricName_p)
	{
		if (metricName_p == null)
			throw new IllegalArgumentException("GC OCM Harvester: invalid parameter passed to HarvesterOCMMetricMD constructor(String)");

		// m_name is set before dispatch so that the association and web-application branches below
		// can overwrite it.
		m_name = metricName_p;
		// Exact, case-sensitive matches, tested in order. Each branch calls one builder, and every
		// builder sets the query, the layout and the column count. A name matching no branch
		// leaves the query null and both numbers at 0.
		if ("ComponentDependency".equals(metricName_p))
		{
			generateComponentDepsMetricQuery();
		}
        else if ("VersionedPatch".equals(metricName_p))
        {
			generateVersionedPatchesMetricQuery();            
        }
		else if ("db_feature_usage".equals(metricName_p))
		{
			generateDbFeatureUsageMetricQuery();
		}
		else if ("PatchedComponent".equals(metricName_p))
		{
			generatePatchCompMetricQuery();
		 }
		else if ("PatchFixedBug".equals(metricName_p))
		{
			generatePatchBugFixMetricQuery();
		}
		else if ("HomeInfo".equals(metricName_p))
		{
			generateHomeInfoMetricQuery();
		}
		else if ("OVMVirtualServerPoolDetails".equals(metricName_p))
		{
			generateOVMVSPDetailsMetricQuery();
		}
		else if ("OVMVspVmAssoc".equals(metricName_p))
		{
			generateOVMVspVmAssocQuery();
		}
		else if ("OVMGvmHostAssoc".equals(metricName_p))
		{
			generateOVMGvmHostAssocQuery();
		}
		else if ("OVMVsAssoc".equals(metricName_p))
		{
			generateOVMVsAssocQuery();
		}
		else if ("weblogic_domain_assocs".equals(metricName_p))
		{
            // All the *_assocs names collapse to ECM_ASSOCIATIONS, so several instances share one
            // reported name but carry different queries. Each of those queries returns the same
            // four columns: ASSOCIATION_TYPE, TARGET_NAME, TARGET_TYPE and TARGET_PROPERTY.
            m_name = "ECM_ASSOCIATIONS";
			generateWLDomainAssocQuery();
		}
		else if ("weblogic_server_assocs".equals(metricName_p))
		{
            m_name = "ECM_ASSOCIATIONS";
			generateWLServerAssocQuery();
        }
		else if ("weblogic_cluster_assocs".equals(metricName_p))
		{
            m_name = "ECM_ASSOCIATIONS";
			generateWLClusterAssocQuery();
        }
		else if ("oracle_ias_farm_assocs".equals(metricName_p))
		{
            m_name = "ECM_ASSOCIATIONS";
			generateFarmAssocQuery();
		}
		else if ("IAS_FARM_CONFIG".equals(metricName_p))
		{
			// Unlike the association names, IAS_FARM_CONFIG keeps its own name. Its query returns
			// two columns, FARMNAME and VERSION.
			generateFarmConfigQuery();
		}
		else if ("j2ee_application_assocs".equals(metricName_p))
		{
            m_name = "ECM_ASSOCIATIONS";
			generateJ2eeAppAssocQuery();
		}
		else if ("Application".equals(metricName_p))
		{
			generateApplicationQuery();
		}
		else if ("dip_assocs".equals(metricName_p))
		{
            m_name = "ECM_ASSOCIATIONS";
			generateDIPAssocQuery();
		}
		else if ("DIPAdminServerJMX".equals(metricName_p))
		{
			generateDIPAdminSvrQuery();
		}
		else if ("DIPWebApp".equals(metricName_p))
		{
            // Renamed to Application, the same name the branch above uses. Its query returns the
            // same PATH, LOADORDER and TYPE columns, but reaches the application through the
            // target's weblogic_domain and ServerNames property instead of a managedServer
            // association.
            m_name = "Application";
			generateDIPWebApplicationQuery();
		}
		else if ("oif_assocs".equals(metricName_p))
		{
            m_name = "ECM_ASSOCIATIONS";
			generateOIFAssocQuery();
		}
		else if ("OIFAdminServerJMX".equals(metricName_p))
		{
			generateOIFAdminSvrQuery();
		}
		else if ("OIFWebApp".equals(metricName_p))
		{
            // Same renaming as DIPWebApp. The query differs only in the alias of the source
            // target.
            m_name = "Application";
			generateOIFWebApplicationQuery();
		}
		else if ("oid_assocs".equals(metricName_p))
		{
            m_name = "ECM_ASSOCIATIONS";
			generateOIDAssocQuery();
		}
		else if ("OIDAdminServerJMX".equals(metricName_p))
		{
			generateOIDAdminSvrQuery();
		}
		else if ("ovd_assocs".equals(metricName_p))
		{
            m_name = "ECM_ASSOCIATIONS";
			generateOVDAssocQuery();
		}
		else if ("OVDAdminServerJMX".equals(metricName_p))
		{
			generateOVDAdminSvrQuery();
		}
	}

	/**
	 * Getter for the metric name
	 */
	String getName()
	{
		return m_name;
	}

	/**
	 * Getter for the generated query
	 */
	String getEmToOcmQuery()
	{
		return m_emToOcmQuery;
	}

	/**
	 * Setter for the query
	 */
	void setEmToOcmQuery(String query_p)
	{
		// Replaces only the text. Layout and column count stay as the constructor computed them
		// for the previous text, so a new text is bound and read with those values.
		m_emToOcmQuery = query_p;
	}

	/**
	 * Getter for the query parameterization layout
	 */
	int getEmToOcmQueryParamLayout()
	{
		// The QueryInfo path allows 1 to 8. The builders in this class set 1, 2, 3, 5, 6 or 8. The
		// value is 0 when the name-only constructor matched no known metric.
		return m_emToOcmQueryParamLayout;
	}

	/**
	 * Getter for the column count of the given metric
	 */
	int getOcmColumnCount()
	{
		// The number of columns each result row carries. It is 0 when the name-only constructor
		// matched no known metric.
		return m_ocmColumnCount;
	}

	/**
	 * Utility method for constructing the query used to extract the particular 
	 * OCM metric.
	 * @param fromTables source tables; the first one is the snapshot table
	 * @param columns metric column names; null columns are selected as NULL
	 * @param hostTarget set to TRUE for the host target metrics, FALSE for others
	 * @param targetType OVM target types get their own queries on pre-11.2 GC
	 * @param snapshotType snapshot type used by the OVM server query
	 */
	private void generateSql(String[] fromTables, String[] columns, boolean hostTarget,
                             String targetType, String snapshotType)
	{
        // The OVM special cases apply only on pre-11.2 GC; from 11.2 on, OVM targets get the
        // generic query like any other type. The guest case needs only the target type. The server
        // cases also need a snapshot type, and without one they fall through to the generic query.
        if ((null != targetType)
                && targetType.equals("oracle_vm_guest")
                && GCVersion.pre11_2GC())
        {
            // The return is required because the special builder has already set the query and the
            // layout. Falling through would overwrite both with the generic text and layout 1.
            generateOVMGuestMetricQuery(fromTables, columns);
            return;            
        }
        else if((null != targetType)
                && (targetType.equals("oracle_vm_server")
                    || targetType.equals("oracle_vm_server_host"))
                && (null != snapshotType)
                && GCVersion.pre11_2GC())
        {
            generateOVMServerMetricQuery(fromTables, columns, snapshotType);
            return;
        }

		// The separator is empty for the first column and ", " afterwards, so n columns get n-1
		// commas and no leading comma.
		String separator = "";

		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ");
		for (int i = 0; i < columns.length; i++)
		{
			sql.append(separator);
			separator = ", ";
			// A null entry becomes a literal NULL and keeps its position. For example, {"name",
			// null, "t2.ver"} produces "SELECT t1.name, NULL, t2.ver".
			if (null != columns[i])
			{
				if (!columns[i].startsWith(TABLE1_PREFIX)
						&& !columns[i].startsWith(OPEN_PAREN)
						&& !columns[i].startsWith(TABLE2_PREFIX))
				{
					sql.append(TABLE1_PREFIX);
				}
				sql.append(columns[i]);
			}
			else
			{
				sql.append("NULL");
			}
		}
		sql.append(" FROM ");

		// the generic snapshot table is used unless a pre-11.2 GC supplies its own
		String genericTblName = "mgmt_ecm_gen_snapshot";
		// For fromTables {A, B}, the text is "FROM mgmt_ecm_gen_snapshot s , B t1 " on 11.2 or
		// later, and "FROM A s , B t1 " before it. A null first entry always gives the generic
		// table.
		if (null != fromTables[0] && GCVersion.pre11_2GC())
			genericTblName = fromTables[0];

		sql.append(genericTblName);
		sql.append(" s ");
		// Tables after the first are aliased by their index, t1, t2 and so on. So the t1. and t2.
		// prefixes in column names refer to the second and third array entries, and the snapshot
		// table is always aliased s.
		for (int i = 1; i < fromTables.length; i++)
		{
			sql.append(", ");
			sql.append(fromTables[i]);
			sql.append(" t").append(i);
			sql.append(' ');
		}
		// Binds :tn and :st and keeps only the current snapshot. The host variant writes the
		// literal 'host' instead of binding :tt, so its text has no :tt at all.
		sql.append("WHERE s.is_current = 'Y' AND s.target_name = :tn AND s.snapshot_type = :st ");
		if (hostTarget)
			sql.append("AND s.target_type = 'host' ");
		else
			sql.append("AND s.target_type = :tt ");

		// Each extra table is tied to the snapshot through ecm_snapshot_id. For host metrics, the
		// first extra table is compared with :hp and later ones with t1.container_location, so all
		// rows share one container location. With three tables the host text adds "AND :hp =
		// t1.container_location" and "AND t1.container_location =  t2.container_location". With
		// only the snapshot table, :hp never appears.
		for (int i = 1; i < fromTables.length; i++)
		{
			sql.append("AND s.snapshot_guid = ");
			sql.append(" t").append(i);
			sql.append(".ecm_snapshot_id ");
			if (hostTarget)
			{
				if (i > 1)
					sql.append("AND t1.container_location = ");
				else
					sql.append("AND :hp = ");
				
				sql.append(" t").append(i);
				sql.append(".container_location ");
			}
		}
		m_emToOcmQuery = sql.toString();
		// Layout 1 covers both variants, even though the host text uses :hp where the other uses
		// :tt.
		m_emToOcmQueryParamLayout = 1;
	}

	/**
	 * Builds the ComponentDependency query for the current host_configuration snapshot of host
	 * :tn. It joins the container at location :hp to its components and their dependency rules,
	 * and returns one row per referencer and dependee pair. r and d are two aliases of
	 * mgmt_inv_component. The last join keeps the dependee inside the same container as the
	 * referencer, so dependencies on components of another home produce no row.
	 */
	private void generateComponentDepsMetricQuery()
	{
		String[] columns = 
		{
				"r.name AS referencer",
				"r.version AS ref_version",
				"d.name AS dependee",
				"d.version AS dependee_version"
		};
		m_ocmColumnCount = columns.length;

		String separator = "";
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ");
		// Columns are emitted exactly as written. Unlike generateSql, no t1. prefix is added,
		// because each entry already names its own alias.
		for (int i = 0; i < columns.length; i++)
		{
			sql.append(separator);
			separator = ", ";
			if (null != columns[i])
			{
				sql.append(columns[i]);
			}
			else
			{
				sql.append("NULL");
			}
		}
		sql.append(" FROM mgmt_ecm_snapshot s, ")
		   .append(" mgmt_inv_container c, ")
		   .append(" mgmt_inv_component r, ")
		   .append(" mgmt_inv_dependency_rule dr, ")
		   .append(" mgmt_inv_component d ")
		   .append("WHERE s.target_name    = :tn ")
		   .append("AND s.target_type        = 'host' ")
		   .append("AND s.snapshot_type      = 'host_configuration' ")
		   .append("AND s.is_current         = 'Y' ")
		   .append("AND c.container_location = :hp ")
		   .append("AND c.snapshot_guid      = s.snapshot_guid ")
		   .append("AND r.container_guid     = c.container_guid ")
		   .append("AND dr.referencer_guid   = r.component_guid ")
		   .append("AND d.component_guid     = dr.dependee_guid ")
		   .append("AND d.container_guid     = c.container_guid ");

		m_emToOcmQuery = sql.toString();
		// Layout 2; the text binds :tn and :hp.
		m_emToOcmQueryParamLayout = 2;
	}

    /**
     * Builds the VersionedPatch query, one row per versioned patch of any component in container
     * :hp of host :tn's current host_configuration snapshot. The twelve columns include three NULL
     * placeholders, which keep the later columns at fixed positions. The patch timestamp is turned
     * into text with AGENT_DATE_FORMAT.
     */
    private void generateVersionedPatchesMetricQuery()
    {
        String[] columns =
        {
                "vp.name", "vp.version", null,
                "ps.name as ps_name",
                "ps.version as ps_version", "(TO_CHAR(vp.timestamp, '" + AGENT_DATE_FORMAT
                        + "'))", "vp.external_name", "vp.description", null,
                "vp.installed_location", null,
                "vp.min_deinstaller_version"
        };
        m_ocmColumnCount = columns.length;

        String separator = "";
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT ");
        for (int i = 0; i < columns.length; i++)
        {
            sql.append(separator);
            separator = ", ";
            if (null != columns[i])
            {
                sql.append(columns[i]);
            }
            else
            {
                sql.append("NULL");
            }
        }
        // The (+) on the patchset side makes an Oracle outer join. Versioned patches with no
        // patchset still appear, with ps_name and ps_version NULL.
        sql
                .append(" FROM mgmt_ecm_snapshot s, ")
                .append(" mgmt_inv_container h, ")
                .append(" mgmt_inv_component c, ")
                .append(" mgmt_inv_versioned_patch vp, ").append(" mgmt_inv_patchset ps ")
                .append("WHERE s.target_name    = :tn ")
                .append("AND s.target_type        = 'host' ")
                .append("AND s.snapshot_type      = 'host_configuration' ")
                .append("AND s.is_current         = 'Y' ")
                .append("AND h.container_location = :hp ")
                .append("AND h.snapshot_guid      = s.snapshot_guid ")
                .append("AND c.container_guid     = h.container_guid ")
                .append("AND vp.component_guid    = c.component_guid ")
                .append("AND vp.patchset_guid     = ps.patchset_guid (+) ");
        m_emToOcmQuery = sql.toString();
        // Layout 2; the text binds :tn and :hp.
        m_emToOcmQueryParamLayout = 2;
    }

	/**
	 * Builds the db_feature_usage query for the newest collection of target :tn of type :tt. Both
	 * versions use the same twelve columns, except the last one: a NULL placeholder before 11.2
	 * and feature_info from 11.2 on. So the column count is 12 either way.
	 */
	private void generateDbFeatureUsageMetricQuery()
	{
        String[] columns;

        if (GCVersion.pre11_2GC())
        {
            columns = new String[]
                    {
                       "dbid",
                       "name",
                       "version",
                       "detected_usages",
                       "total_samples",
                       "currently_used",
                       "(TO_CHAR(t1.first_usage_date, '"+AGENT_DATE_FORMAT+"'))",
                       "(TO_CHAR(t1.last_usage_date, '"+AGENT_DATE_FORMAT+"'))",
                       "aux_count",
                       "(TO_CHAR(t1.last_sample_date, '"+AGENT_DATE_FORMAT+"'))",
                       "last_sample_period",
                       null
                    };
        }
        else
        {
            columns = new String[]
                    {
                           "dbid",
                           "name",
                           "version",
                           "detected_usages",
                           "total_samples",
                           "currently_used",
                           "(TO_CHAR(t1.first_usage_date, '"+AGENT_DATE_FORMAT+"'))",
                           "(TO_CHAR(t1.last_usage_date, '"+AGENT_DATE_FORMAT+"'))",
                           "aux_count",
                           "(TO_CHAR(t1.last_sample_date, '"+AGENT_DATE_FORMAT+"'))",
                           "last_sample_period",
                           "feature_info"
                    };
        }
		m_ocmColumnCount = columns.length;

		String separator = "";
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ");
		for (int i = 0; i < columns.length; i++)
		{
			sql.append(separator);
			separator = ", ";
			if (null != columns[i])
			{
				// Bare names get t1. because both FROM variants below alias their row source as
				// t1. Entries starting with a parenthesis already reference t1 inside their
				// TO_CHAR.
				if (!columns[i].startsWith(OPEN_PAREN))
					sql.append("t1.");

				sql.append(columns[i]);
			}
			else
			{
				sql.append("NULL");
			}
		}

        // The version test is repeated here to pick the row source matching the column list chosen
        // above.
        if (GCVersion.pre11_2GC())
		{
            // temp holds the maximum collection_timestamp per target guid matching :tn and :tt.
            // Joining back on that timestamp keeps only rows of the newest collection, so earlier
            // samples of the same target are dropped.
            sql.append(" FROM mgmt_db_featureusage t1,\n")
               .append("(SELECT max(dfu.collection_timestamp) max_coll_timestamp , tgt.target_guid target_guid\n")
               .append(" FROM mgmt_db_featureusage dfu , mgmt_targets tgt\n")
               .append(" WHERE tgt.target_guid = dfu.target_guid \n")
               .append(" AND tgt.target_name = :tn\n")
               .append(" AND tgt.target_type = :tt \n")
               .append(" GROUP BY tgt.target_guid ) temp\n")
               .append("WHERE t1.target_guid = temp.target_guid \n")
               .append("AND t1.collection_timestamp = temp.max_coll_timestamp ");
            // Layout 2; :tn and :tt each appear once.
            m_emToOcmQueryParamLayout = 2;
        }
		else
		{
            // t1 is an aggregated inline view. Newest-collection rows of mgmt_db_featureusage are
            // unioned with mgmt_fu_statistics rows joined to mgmt_fu_registrations, then grouped
            // by name, version and dbid. Counters and dates take the maximum, first_usage_date
            // takes the minimum, and currently_used is TRUE if any row was. For example, rows TRUE
            // and FALSE map to 1 and 0, MAX gives 1, and DECODE gives 'TRUE'. The statistics rows
            // get their dbid from a single newest-collection row picked by ROWNUM = 1.
            sql.append(" FROM ")
               .append("( SELECT \ndbid, \nname,\nversion, \nMAX(detected_usages) detected_usages, \n")
               .append("MAX(total_samples) total_samples, \n")
               .append("DECODE (MAX (currently_used_num ), 1, 'TRUE', 'FALSE' ) currently_used, \n")
               .append("min (first_usage_date) first_usage_date, \n")
               .append("max ( last_usage_date ) last_usage_date, \n")
               .append("max (aux_count) aux_count, \n")
               .append("max (last_sample_date) last_sample_date, \n")
               .append("max (last_sample_period) last_sample_period, \n")
               .append("max (to_char (feature_info)) feature_info\n")
               .append("FROM (\n")
               .append("\tSELECT \n")
               .append("\tdbfu.dbid, \n")
               .append("\tdbfu.name, \n")
               .append("\tdbfu.version, \n")
               .append("\tdbfu.detected_usages, \n")
               .append("\tdbfu.total_samples, \n")
               .append("\tdbfu.currently_used, \n")
               .append("\tdbfu.first_usage_date, \n")
               .append("\tdbfu.last_usage_date, \n")
               .append("\tdbfu.aux_count, \n")
               .append("\tdbfu.last_sample_date, \n")
               .append("\tdbfu.last_sample_period, \n")
               .append("\tNULL feature_info,  -- feature_info is not stored\n")
               .append("\ttemp.target_guid, \n")
               .append("\tdecode (dbfu.currently_used,'TRUE', 1, 0) currently_used_num \n")
               .append("\tFROM mgmt_db_featureusage dbfu , \n")
               .append("\t\t(SELECT max(dfu.collection_timestamp) max_coll_timestamp , tgt.target_guid target_guid\n")
               .append("\t\t FROM mgmt_db_featureusage dfu , mgmt_targets tgt\n")
               .append("\t\t WHERE tgt.target_guid = dfu.target_guid \n")
               .append("\t\t AND tgt.target_name = :tn\n")
               .append("\t\t AND tgt.target_type = :tt \n")
               .append("\t\t group by tgt.target_guid ) temp\n")
               .append("\tWHERE \n")
               .append("        dbfu.target_guid = temp.target_guid\n")
               .append("        AND dbfu.collection_timestamp = temp.max_coll_timestamp  -- to get the latest collection data\n\n")
               .append("\tUNION ALL\n\n")
               .append("\tSELECT \n")
               .append("\tdbfu.dbid , \n")
               .append("\tregis.FEATURE_name name,\n")
               .append("\temfu.version ,\n")
               .append("\temfu.DETECTED_SAMPLES detected_usages, \n")
               .append("\temfu.TOTAL_SAMPLES, \n")
               .append("\tdecode (emfu.ISUSED ,1,'TRUE','FALSE') currently_used, \n")
               .append("\tnull first_usage_date, -- first_usage_date not stored\n")
               .append("\temfu.LAST_USAGE_DATE, \n")
               .append("\temfu.AUX_COUNT,\n")
               .append("\temfu.LAST_SAMPLE_DATE, \n")
               .append("\tNULL last_sample_period, -- last_sample_period is not stored\n")
               .append("\temfu.FEATURE_INFO , \n")
               .append("\temfu.target_guid,\n")
               .append("\temfu.ISUSED currently_used_num\n")
               .append("\tFROM mgmt_fu_statistics emfu ,  \n")
               .append("\tmgmt_fu_registrations regis,\n")
               .append("\t\t(SELECT dbf.dbid dbid, temp.target_guid target_guid\n")
               .append("\t\tFROM mgmt_db_featureusage dbf , \n")
               .append("\t\t\t(SELECT max(dfu.collection_timestamp) max_coll_timestamp , tgt.target_guid target_guid\n")
               .append("\t\t\t FROM mgmt_db_featureusage dfu , mgmt_targets tgt\n")
               .append("\t\t\t WHERE tgt.target_guid = dfu.target_guid \n")
               .append("\t\t\t AND tgt.target_name = :tn\n")
               .append("\t\t\t AND tgt.target_type = :tt \n")
               .append("\t\t\t group by tgt.target_guid ) temp\n")
               .append("\t\tWHERE \n")
               .append("\t\tdbf.collection_timestamp = temp.max_coll_timestamp \n")
               .append("\t\tAND dbf.target_guid = temp.target_guid \n")
               .append("\t\tAND ROWNUM = 1 ) dbfu\n")
               .append("\tWHERE \n")
               .append("\tdbfu.target_guid = emfu.target_guid\n")
               .append("\tAND regis.feature_id = emfu.feature_id\n")
               .append(") GROUP BY name , version , dbid\n")
               .append(" ) t1 ");
            // Layout 6. :tn and :tt each appear twice, once in each copy of the newest-collection
            // subquery.
            m_emToOcmQueryParamLayout = 6;
        }

		// The query is stored after the branch, while each branch sets its own layout.
		m_emToOcmQuery = sql.toString();
	}

	/**
	 * Builds the OVMVirtualServerPoolDetails query, one row of three target properties for target
	 * :tn of type :tt, selected from dual. Each property comes from its own scalar subquery, so a
	 * missing property gives NULL in its column. If more than one row matches, Oracle raises an
	 * error for that scalar subquery.
	 */
	private void generateOVMVSPDetailsMetricQuery()
	{
		String[] columns = 
		{
				"(SELECT property_value FROM mgmt_target_properties p , mgmt_targets t " +
						"WHERE p.target_guid = t.target_guid AND t.target_name = :tn AND t.target_type   = :tt " +
						"AND property_name='ha_enabled' )",
				"(SELECT property_value FROM mgmt_target_properties p , mgmt_targets t " +
						"WHERE p.target_guid = t.target_guid AND t.target_name = :tn AND t.target_type   = :tt " +
						"AND property_name='master_vs_name' )",
				"(SELECT property_value FROM mgmt_target_properties p , mgmt_targets t " +
						"WHERE p.target_guid = t.target_guid AND t.target_name = :tn AND t.target_type   = :tt " +
						"AND property_name='master_vip' )"
		};
		m_ocmColumnCount = columns.length;

		String separator = "";
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ");
		for (int i = 0; i < columns.length; i++)
		{
			sql.append(separator);
			separator = ", ";
			// No null handling is needed because every entry of this array is set.
			sql.append(columns[i]);
		}
		sql.append(" FROM dual");

		m_emToOcmQuery = sql.toString();
		// Layout 3; :tn and :tt each appear three times, once per property subquery.
		m_emToOcmQueryParamLayout = 3;
	}

	/***
	 * below method is called for the oracle_vm_guest target type
	 * on a pre-11.2 GC version
	 */	
	private void generateOVMGuestMetricQuery(String[] fromTables, String[] columns)
	{
		String separator = "";

		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ");
		for (int i = 0; i < columns.length; i++)
		{
			sql.append(separator);
			separator = ", ";
			if (null != columns[i])
			{
				if (!columns[i].startsWith(TABLE1_PREFIX)
						&& !columns[i].startsWith(OPEN_PAREN)
						&& !columns[i].startsWith(TABLE2_PREFIX))
				{
					sql.append(TABLE1_PREFIX);
				}
				sql.append(columns[i]);
			}
			else
			{
				sql.append("NULL");
			}
		}
		sql.append(" FROM ");

        // Unlike generateSql, a non-null first table is used without a version test. This method
        // is reached only from the pre-11.2 branch of generateSql.
        if (null != fromTables[0])
		    sql.append(fromTables[0]);
        else
            sql.append("mgmt_ecm_gen_snapshot");
		sql.append(" s ");
		for (int i = 1; i < fromTables.length; i++)
		{
			sql.append(", ");
			sql.append(fromTables[i]);
			sql.append(" t").append(i);
			sql.append(' ');
	    }

        // The snapshot is found indirectly. mgmt_ovm_gvm_summary maps the guest domain name :tn
        // and a UUID cut from :vcid to a server target name, and the current oracle_ovm_vm_config
        // snapshot of that server is used. The UUID is everything after the second underscore: for
        // a :vcid of a_b_c, instr returns 4 and substr starts at 5, giving c.
        sql.append("WHERE s.is_current = 'Y'" + " AND s.target_name = (select P_VS_TARGET_NAME from mgmt_ovm_gvm_summary "
                + "WHERE VM_DOMAIN_NAME = :tn AND VM_UUID = (substr(:vcid, instr(:vcid,'_',1,2)+1)) ) "
                + "AND s.snapshot_type = 'oracle_ovm_vm_config' AND s.target_type = 'oracle_vm_server' ");

		for (int i = 1; i < fromTables.length; i++)
		{
			sql.append("AND s.snapshot_guid = ");
			sql.append(" t").append(i);
			sql.append(".ecm_snapshot_id ");
			// Only t1 is filtered on vc_id. Later tables are tied to the snapshot alone.
			if (i == 1) 
            {
                sql.append("AND regexp_substr(:vcid , '[^_APPEND_]+') =  t1.vc_id ");
			}
		}

	   	m_emToOcmQuery = sql.toString();
		// Layout 8. The text binds :tn once and :vcid three times, with no :tt, :st or :hp.
		m_emToOcmQueryParamLayout = 8;
	}
    
	/**
	 * Pre-11.2 query for oracle_vm_server and oracle_vm_server_host targets. It uses the same
	 * select list and table aliasing as generateSql. The snapshot type is written into the text as
	 * a quoted literal rather than bound as :st. The target type is fixed to oracle_vm_server even
	 * when the caller passed oracle_vm_server_host.
	 */
	private void generateOVMServerMetricQuery(String[] fromTables, String[] columns, String snapshot_type)
	{
		String separator = "";
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ");
		for (int i = 0; i < columns.length; i++)
		{
			sql.append(separator);
			separator = ", ";
			if (null != columns[i])
			{
				if (!columns[i].startsWith(TABLE1_PREFIX)
						&& !columns[i].startsWith(OPEN_PAREN)
						&& !columns[i].startsWith(TABLE2_PREFIX))
				{
					sql.append(TABLE1_PREFIX);
				}
				sql.append(columns[i]);
			}
			else
			{
				sql.append("NULL");
			}
		}
		sql.append(" FROM ");

        if (null != fromTables[0])
            sql.append(fromTables[0]);
        else
            sql.append("mgmt_ecm_gen_snapshot");
        sql.append(" s ");
        for (int i = 1; i < fromTables.length; i++)
        {
            sql.append(", ");
            sql.append(fromTables[i]);
            sql.append(" t").append(i);
            sql.append(' ');
        }

        sql.append("WHERE s.is_current = 'Y'"
                + " AND s.target_name = :tn AND s.snapshot_type = '" + snapshot_type + "' ");

        sql.append("AND s.target_type = 'oracle_vm_server' ");
        // Extra tables are joined to the snapshot only; there is no container_location condition,
        // so no :hp appears.
        for (int i = 1; i < fromTables.length; i++)
        {
            sql.append("AND s.snapshot_guid = ");
            sql.append(" t").append(i);
            sql.append(".ecm_snapshot_id ");
        }
        
        m_emToOcmQuery = sql.toString();
		// Layout 5; :tn is the only bind variable in the text.
		m_emToOcmQueryParamLayout = 5;
	}
	
	/**
	 * Builds the PatchedComponent query, one row per component that a patch touches in container
	 * :hp of host :tn's current host_configuration snapshot. The second and third columns are the
	 * constant literals 'N/A' and 'en'. The last column is the versioned patch's version when one
	 * exists, and otherwise the component's own version.
	 */
	private void generatePatchCompMetricQuery()
	{
		String[] columns = 
		{
				"p.id",
				"'N/A'",
				"'en'",
				"ct.name",
				"DECODE(vp.version, NULL, ct.version, vp.version)"
		};
		m_ocmColumnCount = columns.length;

		String separator = "";
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ");
		for (int i = 0; i < columns.length; i++)
		{
			sql.append(separator);
			separator = ", ";
			sql.append(columns[i]);
		}
		// The (+) on vp keeps components that have no versioned patch. For those, vp.version is
		// NULL, so the DECODE falls back to ct.version.
		sql.append(" FROM")
		   .append(" mgmt_ecm_snapshot s,  ")
		   .append(" mgmt_inv_patch p,  ")
		   .append(" mgmt_inv_container c,  ")
		   .append(" mgmt_inv_component_patch cp,  ")
		   .append(" mgmt_inv_component ct,  ")
		   .append(" mgmt_inv_versioned_patch vp ")
		   .append(" WHERE s.target_name      = :tn ")
		   .append(" AND s.target_type        = 'host' ")
		   .append(" AND s.snapshot_type      = 'host_configuration' ")
		   .append(" AND s.is_current         = 'Y' ")
		   .append(" AND c.container_location = :hp ")
		   .append(" AND c.snapshot_guid      = s.snapshot_guid ")
		   .append(" AND c.container_guid     = p.container_guid ")
		   .append(" AND cp.patch_guid        = p.patch_guid ")
		   .append(" AND cp.component_guid    = ct.component_guid ")
		   .append(" AND ct.component_guid    = vp.component_guid(+)");

		m_emToOcmQuery = sql.toString();
		// Layout 2; the text binds :tn and :hp.
		m_emToOcmQueryParamLayout = 2;
	}
	
	/**
	 * Builds the PatchFixedBug query, one row per bug fixed by each patch in the container, with
	 * the same two literals as PatchedComponent. The join to the fixed-bug table is inner, so a
	 * patch with no fixed bugs produces no row.
	 */
	private void generatePatchBugFixMetricQuery()
	{
		String[] columns = 
		{
				"p.id",
				"'N/A'",
				"'en'",
				"b.bug_number"
		};
		m_ocmColumnCount = columns.length;

		String separator = "";
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ");
		for (int i = 0; i < columns.length; i++)
		{
			sql.append(separator);
			separator = ", ";
			sql.append(columns[i]);
		}
		sql.append(" FROM")
		   .append(" mgmt_ecm_snapshot s,  ")
		   .append(" mgmt_inv_patch p,  ")
		   .append(" mgmt_inv_container c,  ")
		   .append(" mgmt_inv_patch_fixed_bug b ")
		   .append(" WHERE s.target_name      = :tn ")
		   .append(" AND s.target_type        = 'host' ")
		   .append(" AND s.snapshot_type      = 'host_configuration' ")
		   .append(" AND s.is_current         = 'Y' ")
		   .append(" AND c.container_location = :hp ")
		   .append(" AND c.snapshot_guid      = s.snapshot_guid ")
		   .append(" AND c.container_guid = p.container_guid ")
		   .append(" AND b.patch_guid    = p.patch_guid");

		m_emToOcmQuery = sql.toString();
		// Layout 2; the text binds :tn and :hp.
		m_emToOcmQueryParamLayout = 2;
	}
	
	/**
	 * Builds the HomeInfo query, one row per home at location :hp in host :tn's current
	 * host_configuration snapshot. There are eight columns, four of them NULL placeholders. The
	 * last is a platform id chosen by COALESCE, where the first non-NULL candidate wins.
	 */
	private void generateHomeInfoMetricQuery()
	{
		// Candidates are tried in this order: a CASE on OS category, address width and hardware
		// for Windows hosts; the container's ARU_PLATFORM_ID property as a number; a DECODE of
		// c.oui_platform, which gives NULL for unlisted values; a CASE on OS category; a CASE on
		// OS name; and finally the constant -999. Each CASE ends in ELSE NULL. For example, a
		// non-Windows host with ARU_PLATFORM_ID set gets NULL from the first candidate and that
		// property from the second.
		String[] columns = 
		{
				"c.container_location",
				"c.container_name",
				null,
				null,
				null,
				"c.is_clonable",
				null,
				// platform id: best effort mapping, tried in turn,
				// falling back to -999
				"  (COALESCE("
				// if windows, return one of three aru platform ids
				+ "   /* if windows, return one of three aru platform ids */"
				+ "   ("
				+ "     SELECT"
				+ "       ("
				+ "         CASE"
				+ "           WHEN NLS_UPPER(t.category_prop_1) LIKE"
				+ "           '%WINDOWS%'"
				+ "           AND sw.address_length_in_bits = '32-bit'"
				+ "             /* OS is 32 bit, home must be too */"
				+ "             THEN 912"
				+ "           /* sample Itanium/IA64 machine showed"
				+ "              this hw.system_config collected:"
				+ "              Intel Itanium processor family"
				+ "              GenuineIntel Itanium 2 */"
				+ "           WHEN NLS_UPPER(t.category_prop_1) LIKE"
				+ "           '%WINDOWS%'"
				+ "           AND sw.address_length_in_bits = '64-bit'"
				+ "          AND NLS_UPPER(hw.system_config) LIKE"
				+ "           '%ITANIUM%'"
				+ "           AND (SELECT cp.property_value"
				+ "                FROM mgmt_inv_container_property cp"
				+ "                WHERE cp.container_guid  = c.container_guid"
				+ "                AND cp.property_name   = 'ARU_PLATFORM_ID'"
				+ "                AND cp.property_value IS NOT NULL) IN"
				+ "           /* new/old Itanium 64 (IA64) aru IDs */"
				+ "           ('208', '244', '287', '206')"
				+ "             THEN 208"
				+ "           WHEN NLS_UPPER(t.category_prop_1) LIKE"
				+ "           '%WINDOWS%'"
				+ "           AND sw.address_length_in_bits = '64-bit'"
				+ "          AND NLS_UPPER(hw.system_config) LIKE"
				+ "           '%ITANIUM%'"
				+ "             /* no evidence of 64 bit, assume 32 */"
				+ "             THEN 912"
				// windows 64 bit aru ids (x86-64)
				+ "           WHEN NLS_UPPER(t.category_prop_1) LIKE"
				+ "           '%WINDOWS%'"
				+ "           AND sw.address_length_in_bits = '64-bit'"
				+ "          AND (SELECT cp.property_value"
				+ "                FROM mgmt_inv_container_property cp"
				+ "                WHERE cp.container_guid  = c.container_guid"
				+ "                AND cp.property_name   = 'ARU_PLATFORM_ID'"
				+ "                AND cp.property_value IS NOT NULL) IN"
				+ "           /* new/old x86-64 (AMD64/EM64T) aru IDs */"
				+ "           ('233', '268', '288', '270', '232')"
				+ "             THEN 233"
				+ "           WHEN NLS_UPPER(t.category_prop_1) LIKE"
				+ "           '%WINDOWS%'"
				+ "             /* no evidence of 64 bit, assume 32 */"
				+ "             THEN 912"
				+ "           ELSE NULL"
				+ "         END)"
				+ "     FROM"
				+ "       mgmt_targets t,"
				+ "       ecm$hist_os_summary sw,"
				+ "       ecm$hist_hardware hw"
				+ "     WHERE"
				+ "       t.target_name   = s.target_name"
				+ "     AND t.target_type = 'host'"
				+ "     AND s.snapshot_guid = sw.ecm_snapshot_id"
				+ "     AND s.snapshot_guid = hw.ecm_snapshot_id"
				+ "     AND s.snapshot_guid = c.snapshot_guid"
				+ "   )"
				// end windows attempt
				+ "   ,"
				+ "   /* non-windows - try next by aru platform id */"
				+ "   ("
				+ "     SELECT"
				+ "       TO_NUMBER(cp.property_value)"
				+ "     FROM"
				+ "       mgmt_inv_container_property cp"
				+ "     WHERE"
				+ "       c.snapshot_guid      = s.snapshot_guid"
				+ "     AND cp.container_guid  = c.container_guid"
				+ "     AND cp.property_name   = 'ARU_PLATFORM_ID'"
				+ "     AND cp.property_value IS NOT NULL"
				+ "   )"
				+ "   ,"
				// non-windows - map some known oui to aru platform ones
				+ "   /* non-windows - try next by oui platform id */"
				+ "  DECODE(c.oui_platform,"
				+ "  610,     610,"
				+ "  87,      87,"
				+ " 197,     197,"
				+ "   2,       2,"
				+ " 211,     209,"
				+ " 227,     227,"
				+ "  30,      30,"
				+ "  90,      93,"
				+ " 110,     214,"
				+ "  46,      46,"
				+ " 453,     453,"
				+ "  23,      23,"
				+ " 173,     173,"
				+ " 918,     501,"
				+ " 162,     612,"
				+ " 295,     724,"
				+ "          NULL)"
				+ "   ,"
				+ "   /* non-windows - try next by OS category prop */"
				+ "   ("
				+ "     SELECT"
				+ "       ("
				+ "         CASE"
				+ "           WHEN NLS_UPPER(t.category_prop_1) LIKE '%LINUX%'"
				+ "           AND sw.address_length_in_bits = '64-bit'"
				+ "            THEN 226"
				+ "           WHEN NLS_UPPER(t.category_prop_1) LIKE '%LINUX%'"
				+ "             /* no evidence of 64 bit, assume 32 */"
				+ "             THEN 46"
				+ "           WHEN NLS_UPPER(t.category_prop_1) LIKE '%SOLARIS%'"
				+ "           AND sw.address_length_in_bits = '64-bit'"
				+ "            THEN 23"
				+ "           WHEN NLS_UPPER(t.category_prop_1) LIKE '%SOLARIS%'"
				+ "             /* no evidence of 64 bit, assume 32 */"
				+ "             THEN 453"
				+ "           ELSE NULL"
				+ "         END)"
				+ "     FROM"
				+ "       mgmt_targets t,"
				+ "       ecm$hist_os_summary sw"
				+ "     WHERE"
				+ "       t.target_name   = s.target_name"
				+ "     AND t.target_type = 'host'"
				+ "     AND s.snapshot_guid = sw.ecm_snapshot_id"
				+ "   )"
				+ "   ,"
				+ "   /* non-windows - try next by OS name */"
				+ "   ("
				+ "     SELECT"
				+ "       ("
				+ "         CASE"
				+ "           WHEN NLS_UPPER(sw.name) LIKE '%LINUX%'"
				+ "           AND sw.address_length_in_bits = '64-bit'"
				+ "            THEN 226"
				+ "           WHEN NLS_UPPER(sw.name) LIKE '%LINUX%'"
				+ "             /* no evidence of 64 bit, assume 32 */"
				+ "             THEN 46"
				+ "           WHEN (NLS_UPPER(sw.name) LIKE '%SOLARIS%'"
				+ "           OR NLS_UPPER(sw.name) LIKE '%SUNOS%')"
				+ "           AND sw.address_length_in_bits = '64-bit'"
				+ "            THEN 23"
				+ "           WHEN (NLS_UPPER(sw.name) LIKE '%SOLARIS%'"
				+ "           OR NLS_UPPER(sw.name) LIKE '%SUNOS%')"
				+ "             /* no evidence of 64 bit, assume 32 */"
				+ "             THEN 453"
				+ "           ELSE NULL"
				+ "         END)"
				+ "     FROM"
				+ "       ecm$hist_os_summary sw"
				+ "     WHERE"
				+ "       s.snapshot_guid = sw.ecm_snapshot_id"
				+ "   )"
				// use -999 if platform id unknown
				+ "   ,"
				+ "   /* use -999 if platform id unknown */"
				+ "   -999))"
		};
		// Eight, counting the four NULL placeholders and the COALESCE expression.
		m_ocmColumnCount = columns.length;

		String separator = "";
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ");
		for (int i = 0; i < columns.length; i++)
		{
			sql.append(separator);
			separator = ", ";
			sql.append(columns[i]);
		}
		// The correlated subqueries inside the COALESCE refer to s and c, so these two aliases in
		// the outer FROM must keep their names.
		sql.append(" FROM")
		   .append(" mgmt_ecm_snapshot s, mgmt_inv_container c")
		   .append(" WHERE s.is_current  = 'Y'")
		   .append(" AND s.target_name   = :tn")
		   .append(" AND s.snapshot_type = 'host_configuration'")
		   .append(" AND s.target_type   = 'host'")
		   .append(" AND s.snapshot_guid = c.snapshot_guid")
		   .append(" AND c.container_location = :hp");

		m_emToOcmQuery = sql.toString();
		// Layout 2; the text binds :tn and :hp.
		m_emToOcmQueryParamLayout = 2;
	}

    /**
     * Builds the OVMVspVmAssoc query. It lists guests that belong to server pool :tn of type :tt
     * and have no server, meaning p_vs_target_guid is null, and skips guests in OPERATION_ERROR
     * state. Each row is a contains association carrying the guest's OVM id as TARGET_PROPERTY.
     */
    private void generateOVMVspVmAssocQuery()
    {
        m_emToOcmQuery =
                "SELECT 'contains' as ASSOCIATION_TYPE , mas.vm_domain_name as TARGET_NAME,\n"
                        + "        'oracle_vm_guest' as TARGET_TYPE , mas.vm_ovm_id as TARGET_PROPERTY \n"
                        + " FROM mgmt_ovm_gvm_summary gvm , mgmt_virt_vm_master mas\n"
                        + " WHERE gvm.p_vsp_target_name = :tn\n "
                        + "AND gvm.p_vsp_target_type = :tt\n"
                        + " AND gvm.p_vs_target_guid is null\n"
                        + " AND gvm.power_state != 'OPERATION_ERROR'\n "
                        + "AND mas.vm_uuid = gvm.vm_uuid \n"
                        + " AND mas.vm_domain_name = gvm.vm_domain_name\n";
        // Set by hand because the text is fixed; it matches the four aliased columns of the
        // SELECT.
        m_ocmColumnCount = 4;
        // Layout 2; the text binds :tn and :tt.
        m_emToOcmQueryParamLayout = 2;
    }
    
    /**
     * Builds the OVMGvmHostAssoc query. It maps guest domain :tn to the host target registered for
     * it, meaning target_guid is not null, and reports the primary MAC address from the VM
     * configuration as TARGET_PROPERTY.
     */
    private void generateOVMGvmHostAssocQuery()
    {
        m_emToOcmQuery =
                "SELECT 'contains' as ASSOCIATION_TYPE , gvm.target_name as TARGET_NAME,\n"
                        + "        'host' as TARGET_TYPE , cfg.vm_pri_mac_addr as TARGET_PROPERTY\n"
                        + " FROM mgmt_ovm_gvm_summary gvm , mgmt_virt_vm_config cfg\n" + 
                        " WHERE gvm.vm_domain_name = :tn\n" + 
                        " AND gvm.target_guid is not null\n" + 
                        " AND gvm.vm_uuid = cfg.vm_uuid\n" + 
                        " AND gvm.power_state != 'OPERATION_ERROR'\n";
        m_ocmColumnCount = 4;
        // Layout 5, as for the pre-11.2 server query: :tn is the only bind variable.
        m_emToOcmQueryParamLayout = 5;
    }
    
    /**
     * Builds the OVMVsAssoc query as a UNION of two sets. The first is contains rows for guests
     * placed on server :tn. The second is member_of rows for each server pool that server belongs
     * to, carrying the pool's vsp_uuid. UNION also removes duplicate rows.
     */
    private void generateOVMVsAssocQuery()
    {
        m_emToOcmQuery =
                "SELECT 'contains' as ASSOCIATION_TYPE , mas.vm_domain_name as TARGET_NAME,\n"
                        + "        'oracle_vm_guest' as TARGET_TYPE , mas.vm_ovm_id as TARGET_PROPERTY\n"
                        + " FROM mgmt_ovm_gvm_summary gvm , mgmt_virt_vm_master mas\n"
                        + " WHERE gvm.p_vs_target_name = :tn\n "
                        + "AND gvm.p_vs_target_type = :tt\n"
                        + " AND gvm.p_vs_target_guid is not null\n "
                        + "AND gvm.power_state != 'OPERATION_ERROR'\n "
                        + "AND mas.vm_uuid = gvm.vm_uuid\n "
                        + "AND mas.vm_domain_name = gvm.vm_domain_name\n\n"
                        + "UNION\n\n"
                        + "SELECT 'member_of' as ASSOCIATION_TYPE , t.target_name as TARGET_NAME,\n"
                        + "        'oracle_vm_server_pool' as TARGET_TYPE , p.property_value as TARGET_PROPERTY\n"
                        + " FROM mgmt_targets t, mgmt_target_properties p, mgmt_ovm_vs_vsp_assoc vva\n"
                        + " WHERE vva.vs_target_name = :tn\n" + " AND vva.vs_target_type = :tt\n"
                        + " AND t.target_type = 'oracle_vm_server_pool'\n" + " AND t.target_guid = vva.vsp_target_guid\n"
                        + " AND t.target_guid = p.target_guid\n" + " AND p.property_name = 'vsp_uuid'\n"
                        + " AND p.property_type= 'INSTANCE'\n";
        m_ocmColumnCount = 4;
        // Layout 6; :tn and :tt each appear twice, once per branch of the UNION.
        m_emToOcmQueryParamLayout = 6;
    }
    
    /**
     * Builds the association query for a weblogic_domain. It finds the admin server (isAdminServer
     * = YES) among the weblogic_j2eeserver targets associated with domain :tn, with host name and
     * OracleHome joined by a colon as TARGET_PROPERTY. TARGET_NAME depends on the domain's
     * isJRFApplicable property. For a server named /a/b/c, 'true' gives /Farm_b/c: the third
     * segment b is located, then the name from there on is prefixed. 'false' gives /b/c, the name
     * from its second slash on.
     */
    private void generateWLDomainAssocQuery()
    {
		m_emToOcmQuery =
            "SELECT 'depends_on' as ASSOCIATION_TYPE,\n" + 
            "        -- check isJRFApplicable property for the domain target\n" + 
            "       (CASE WHEN tgtProp2.property_value = 'true'\n" + 
            "            -- case when the isJRFApplicable property value is true\n" + 
            "            THEN ( '/Farm_' || substr(assocTgt.target_name,\n" + 
            "                    instr(assocTgt.target_name,\n" + 
            "                          substr(assocTgt.target_name,\n" + 
            "                                 instr(assocTgt.target_name, '/', 1, 2) + 1 ,\n" + 
            "                                 instr(assocTgt.target_name, '/', 1, 3) - instr(assocTgt.target_name, '/', 1, 2) - 1\n" + 
            "                                )\n" + 
            "                         )\n" + 
            "                   )\n" + 
            " )\n" + 
            "             -- case when the isJRFApplicable property value is false\n" + 
            "             ELSE ( substr(assocTgt.target_name, \n" +
            "       instr(assocTgt.target_name, '/', 1, 2)\n" + 
            "      )\n" + 
            " )\n" +
            "            END) TARGET_NAME,\n" + 
            " 'weblogic_j2eeserver' as TARGET_TYPE, " +
            "assocTgt.host_name || ':' || tgtProp1.property_value as TARGET_PROPERTY\n" +
			" FROM mgmt_targets domainTgt, mgmt_targets assocTgt, mgmt_target_assocs tgtAssocs, mgmt_target_properties tgtProp, mgmt_target_properties tgtProp1, mgmt_target_properties tgtProp2\n" + 
			" WHERE domainTgt.target_name = :tn\n" + 
			"   AND domainTgt.target_type = :tt\n" + 
			"   AND tgtAssocs.assoc_target_guid = domainTgt.target_guid\n" + 
			"   AND assocTgt.target_type = 'weblogic_j2eeserver'\n" + 
			"   AND assocTgt.target_guid = tgtAssocs.source_target_guid\n" + 
			"   AND tgtProp.target_guid = assocTgt.target_guid\n" + 
			"   AND tgtProp.property_name = 'isAdminServer'\n" + 
			"   AND tgtProp.property_value = 'YES'\n" + 
			"   AND tgtProp1.target_guid = tgtProp.target_guid\n" + 
			"   AND tgtProp1.property_name = 'OracleHome'\n" + 
			"   AND tgtProp2.target_guid = domainTgt.target_guid\n" + 
			"   AND tgtProp2.property_name = 'isJRFApplicable'\n";
        // Four columns, matching the aliases in the SELECT.
        m_ocmColumnCount = 4;
        // Layout 2; the text binds :tn and :tt.
        m_emToOcmQueryParamLayout = 2;
    }
    
    /**
     * Builds the member_of query for server :tn. It reports each weblogic_domain or
     * weblogic_cluster linked to the server through the association definition that
     * mgmt_assoc.get_assoc_def_guid('contains', '*') returns. isJRFApplicable and WebLogicHome
     * come from the server's domain, and the host name from its managedBy target. With JRF, a
     * domain /a/b keeps everything after the second slash, giving /Farm_b. A cluster /a/b/c
     * locates its third segment, giving /Farm_b/c.
     */
    private void generateWLServerAssocQuery()
    {
        m_emToOcmQuery =
            "SELECT 'member_of' as ASSOCIATION_TYPE, \n" + 
            " -- check isJRFApplicable property for the domain target\n" +
            "(CASE WHEN isJRFApp.property_value = 'true'\n" +
            "           -- case when the isJRFApplicable property value is true\n" + 
            "           THEN\n" + 
            "             -- case when the associated target is weblogic domain\n" + 
            "            (CASE WHEN assocTgt.target_type = 'weblogic_domain'\n" + 
            "                THEN ( '/Farm_' || substr(assocTgt.target_name,\n" + 
            "                    instr(assocTgt.target_name,\n" + 
            "                          substr(assocTgt.target_name,\n" + 
            "                                 instr(assocTgt.target_name, '/', 1, 2) + 1\n" + 
            "                                )\n" + 
            "                         )\n" + 
            "                   )\n" + 
            " )\n" + 
            "                -- case when the associated target is weblogic cluster\n" + 
            "                ELSE ( '/Farm_' || substr(assocTgt.target_name,\n" + 
            "                    instr(assocTgt.target_name,\n" + 
            "                          substr(assocTgt.target_name,\n" + 
            "                                 instr(assocTgt.target_name, '/', 1, 2) + 1 ,\n" + 
            "                                 instr(assocTgt.target_name, '/', 1, 3) - instr(assocTgt.target_name, '/', 1, 2) - 1\n" + 
            "                                )\n" + 
            "                         )\n" + 
            "                   )\n" + 
            " )\n" + 
            "              END)\n" + 
            "             -- case when isJRFApplicable property value is false\n" + 
            "             ELSE ( substr(assocTgt.target_name, \n" +
            "       instr(assocTgt.target_name, '/', 1, 2)\n" + 
            "      )\n" + 
            " )\n" +
            "            END) TARGET_NAME,\n" + 
            " assocTgt.target_type as TARGET_TYPE, adminSrvr.host_name || ':' || trgtProp.property_value as TARGET_PROPERTY\n" +
            "FROM mgmt_targets assocTgt, mgmt_targets srvrTgt, mgmt_target_assocs tgtAssoc, mgmt_target_properties trgtProp,\n" + 
            "     mgmt_targets domain, mgmt_target_properties isJRFApp, mgmt_target_assocs domainAssocs, mgmt_target_assocs adminServerAssocs, mgmt_target_assoc_defs assocDef, mgmt_targets adminSrvr\n" + 
            "WHERE srvrTgt.target_name = :tn\n" + 
            "  and srvrTgt.target_type = :tt\n" + 
            "  and tgtAssoc.assoc_target_guid = srvrTgt.target_guid  \n" + 
            "  and assocTgt.target_type in ('weblogic_domain', 'weblogic_cluster')\n" + 
            "  and assocTgt.target_guid = tgtAssoc.source_target_guid\n" + 
            "  and tgtAssoc.assoc_guid = mgmt_assoc.get_assoc_def_guid('contains', '*')\n" + 
            "  and domainAssocs.source_target_guid = srvrTgt.target_guid\n" + 
            "  and domain.target_guid = domainAssocs.assoc_target_guid\n" + 
            "  and domain.target_type = 'weblogic_domain'\n" + 
            "  and isJRFApp.target_guid = domain.target_guid\n" + 
            "  and isJRFApp.property_name = 'isJRFApplicable'\n" + 
            "  and adminServerAssocs.source_target_guid = srvrTgt.target_guid\n" + 
            "  and adminServerAssocs.assoc_target_guid = adminSrvr.target_guid\n" + 
            "  and adminServerAssocs.assoc_guid = assocDef.assoc_guid\n" + 
            "  and assocDef.assoc_def_name = 'managedBy'\n" + 
            "  and trgtProp.target_guid = domain.target_guid\n" + 
            "  and trgtProp.property_name = 'WebLogicHome'\n";
        // Four columns; layout 2 with :tn and :tt.
        m_ocmColumnCount = 4;
        m_emToOcmQueryParamLayout = 2;
    }
    
    /**
     * Builds the member_of query for cluster :tn, reporting the weblogic_domain associated with
     * it. The name transform uses everything after the second slash, so with JRF /a/b becomes
     * /Farm_b, and without it /b. WebLogicHome and isJRFApplicable are read from that domain, and
     * the host name from the cluster's managedBy target.
     */
    private void generateWLClusterAssocQuery()
    {
        m_emToOcmQuery =
            "SELECT 'member_of' as ASSOCIATION_TYPE,\n" + 
            " -- check isJRFApplicable property for the domain target\n" +
            "(CASE WHEN isJRFApp.property_value = 'true'\n" +
            "            -- case when the isJRFApplicable property value is true\n" + 
            "            THEN ( '/Farm_' || substr(assocTgt.target_name,\n" + 
            "                    instr(assocTgt.target_name,\n" + 
            "                          substr(assocTgt.target_name,\n" + 
            "                                 instr(assocTgt.target_name, '/', 1, 2) + 1\n" + 
            "                                )\n" + 
            "                         )\n" + 
            "                   )\n" + 
            " )\n" + 
            "             -- case when the isJRFApplicable property value is false\n" + 
            "             ELSE ( substr(assocTgt.target_name, \n" +
            "       instr(assocTgt.target_name, '/', 1, 2)\n" + 
            "      )\n" + 
            " )\n" +
            "            END) TARGET_NAME,\n" + 
            " 'weblogic_domain' as TARGET_TYPE, adminSrvr.host_name || ':' || trgtProp.property_value as TARGET_PROPERTY\n" +
            "FROM mgmt_targets assocTgt, mgmt_targets clusterTgt, mgmt_target_assocs tgtAssoc, mgmt_target_properties trgtProp, mgmt_target_properties isJRFApp, mgmt_target_assocs adminServerAssocs, mgmt_target_assoc_defs assocDef, mgmt_targets adminSrvr\n" + 
            "WHERE clusterTgt.target_name = :tn\n" + 
            "  and clusterTgt.target_type = :tt\n" + 
            "  and tgtAssoc.assoc_target_guid = clusterTgt.target_guid\n" + 
            "  and assocTgt.target_type = 'weblogic_domain'\n" + 
            "  and assocTgt.target_guid = tgtAssoc.source_target_guid\n" + 
            "  and trgtProp.target_guid = assocTgt.target_guid\n" + 
            "  and trgtProp.property_name = 'WebLogicHome'\n" + 
            "  and isJRFApp.target_guid = assocTgt.target_guid\n" + 
            "  and isJRFapp.property_name = 'isJRFApplicable'\n" + 
            "  and adminServerAssocs.source_target_guid = clusterTgt.target_guid\n" + 
            "  and adminServerAssocs.assoc_target_guid = adminSrvr.target_guid\n" + 
            "  and adminServerAssocs.assoc_guid = assocDef.assoc_guid\n" + 
            "  and assocDef.assoc_def_name = 'managedBy'\n";            
        // Four columns; layout 2 with :tn and :tt.
        m_ocmColumnCount = 4;
        m_emToOcmQueryParamLayout = 2;
    }
    
    /**
     * Builds the contains query for farm :tn. It returns one row per weblogic_domain the farm
     * contains. The host name comes from the domain's admin server, found as a contained target
     * whose isAdminServer property is YES. WebLogicHome and isJRFApplicable come from the domain
     * itself.
     */
    private void generateFarmAssocQuery()
    {
        m_emToOcmQuery = 
            "SELECT 'contains' as ASSOCIATION_TYPE,\n" + 
            " -- check isJRFApplicable property for the domain target\n" +
            "(CASE WHEN isJRFApp.property_value = 'true'\n" +
            "            -- case when the isJRFApplicable property value is true\n" + 
            "            THEN ( '/Farm_' || substr(assocTgt.target_name,\n" + 
            "                    instr(assocTgt.target_name,\n" + 
            "                          substr(assocTgt.target_name,\n" + 
            "                                 instr(assocTgt.target_name, '/', 1, 2) + 1\n" + 
            "                                )\n" + 
            "                         )\n" + 
            "                   )\n" + 
            " )\n" + 
            "             -- case when the isJRFApplicable property value is false\n" + 
            "             ELSE ( substr(assocTgt.target_name, \n" +
            "       instr(assocTgt.target_name, '/', 1, 2)\n" + 
            "      )\n" + 
            " )\n" +
            "            END) TARGET_NAME,\n" + 
			" 'weblogic_domain' as TARGET_TYPE, adminSrvr.host_name || ':' || trgtProp.property_value as TARGET_PROPERTY\n" +
			"FROM mgmt_targets assocTgt, mgmt_targets farmTgt, mgmt_target_assocs tgtAssoc, mgmt_target_properties trgtProp, mgmt_target_properties isJRFApp, mgmt_target_assocs adminServerAssocs, mgmt_target_properties adminSrvrProps, mgmt_targets adminSrvr\n" +
			"WHERE farmTgt.target_name = :tn\n" +
			"  and farmTgt.target_type = :tt\n" +
			"  and tgtAssoc.source_target_guid = farmTgt.target_guid\n" +
			"  and assocTgt.target_type = 'weblogic_domain'\n" +
			"  and assocTgt.target_guid = tgtAssoc.assoc_target_guid\n" +
			"  and tgtAssoc.assoc_guid = mgmt_assoc.get_assoc_def_guid('contains', '*')\n" +
			"  and trgtProp.target_guid = assocTgt.target_guid\n" +
			"  and trgtProp.property_name = 'WebLogicHome'\n" +
			"  and isJRFApp.target_guid = assocTgt.target_guid\n" +
			"  and isJRFapp.property_name = 'isJRFApplicable'\n" +
			"  and adminServerAssocs.source_target_guid = assocTgt.target_guid\n" +
			"  and adminServerAssocs.assoc_target_guid = adminSrvr.target_guid\n" +
			"  and adminServerAssocs.assoc_guid = mgmt_assoc.get_assoc_def_guid('contains', '*')\n" +
			"  and adminSrvrProps.target_guid = adminSrvr.target_guid\n" +
			"  and adminSrvrProps.property_name = 'isAdminServer'\n" +
			"  and adminSrvrProps.property_value = 'YES'\n";
        // Four columns; layout 2 with :tn and :tt.
        m_ocmColumnCount = 4;
        m_emToOcmQueryParamLayout = 2;
    }
    
    /**
     * Returns the farm name with the contained domain's farmPrefix replaced by 'Farm_', together
     * with the farm's version property. The regexp_replace arguments 1, 1 replace only the first
     * match, searched from position 1. For example, a farm name X_dom with prefix X_ gives
     * Farm_dom. The prefix is read as a regular expression, not as plain text.
     */
    private void generateFarmConfigQuery()
    {
        m_emToOcmQuery =
            "SELECT regexp_replace(farm.target_name, domainProps.property_value, 'Farm_', 1, 1) as FARMNAME, farmProps.property_value as VERSION\n" + 
            "FROM mgmt_targets farm, mgmt_targets domain, mgmt_target_assocs assocs, mgmt_target_properties farmProps, mgmt_target_properties domainProps\n" + 
            "WHERE farm.target_name = :tn\n" + 
            "  AND farm.target_type = :tt\n" + 
            "  AND farmProps.target_guid = farm.target_guid\n" + 
            "  AND farmProps.property_name = 'version'\n" + 
            "  AND assocs.source_target_guid = farm.target_guid\n" + 
            "  AND domain.target_guid = assocs.assoc_target_guid\n" + 
            "  AND assocs.assoc_guid = mgmt_assoc.get_assoc_def_guid('contains', '*')\n" + 
            "  AND domain.target_type = 'weblogic_domain'\n" + 
            "  AND domainProps.target_guid = domain.target_guid\n" + 
            "  AND domainProps.property_name = 'farmPrefix'\n";
        // Two columns, FARMNAME and VERSION; layout 2 with :tn and :tt.
        m_ocmColumnCount = 2;
        m_emToOcmQueryParamLayout = 2;
    }
    
    /**
     * Builds the runs_on query for application :tn, one row per associated weblogic_j2eeserver.
     * isJRFApplicable and WebLogicHome come from the weblogic_domain the application is associated
     * with, and the host name from its managedBy target. The server name is transformed by
     * locating its third segment, the same way as in the domain query.
     */
    private void generateJ2eeAppAssocQuery()
    {
        m_emToOcmQuery =
                "SELECT 'runs_on' as ASSOCIATION_TYPE,\n" + 
                " -- check isJRFApplicable property for the domain target\n" +
                "(CASE WHEN isJRFApp.property_value = 'true'\n" +
                "            -- case when the isJRFApplicable property value is true\n" + 
                "            THEN ( '/Farm_' || substr(assocTgt.target_name,\n" + 
                "                    instr(assocTgt.target_name,\n" + 
                "                          substr(assocTgt.target_name,\n" + 
                "                                 instr(assocTgt.target_name, '/', 1, 2) + 1 ,\n" + 
                "                                 instr(assocTgt.target_name, '/', 1, 3) - instr(assocTgt.target_name, '/', 1, 2) - 1\n" + 
                "                                )\n" + 
                "                         )\n" + 
                "                   )\n" + 
                " )\n" + 
                "             -- case when the isJRFApplicable property value is false\n" + 
                "             ELSE ( substr(assocTgt.target_name, \n" +
                "       instr(assocTgt.target_name, '/', 1, 2)\n" + 
                "      )\n" + 
                " )\n" +
				"            END) TARGET_NAME,\n" + 
				" 'weblogic_j2eeserver' as TARGET_TYPE, adminSrvr.host_name || ':' || trgtProp.property_value as TARGET_PROPERTY\n" +
				"FROM mgmt_targets assocTgt, mgmt_targets app, mgmt_target_assocs assocs, mgmt_target_assocs domainAssoc, mgmt_target_properties isJRFApp, mgmt_target_properties trgtProp, mgmt_target_assocs adminServerAssocs, mgmt_target_assoc_defs assocDef, mgmt_targets adminSrvr\n" + 
				"WHERE app.target_name = :tn\n" + 
				"  and app.target_type = :tt\n" + 
				"  and assocs.assoc_target_guid = app.target_guid\n" + 
				"  and assocTgt.target_guid = assocs.source_target_guid\n" + 
				"  and assocTgt.target_type = 'weblogic_j2eeserver'\n" + 
				"  and domainAssoc.source_target_guid = app.target_guid\n" + 
				"  and domainAssoc.assoc_target_guid  = trgtProp.target_guid\n" + 
				"  and domainAssoc.assoc_target_guid  = isJRFApp.target_guid\n" + 
				"  and isJRFApp.property_name = 'isJRFApplicable'\n" + 
				"  and trgtProp.property_name = 'WebLogicHome'\n" + 
				"  and domainAssoc.assoc_target_guid IN (select domain.target_guid from mgmt_targets domain where domain.target_type = 'weblogic_domain')\n" + 
				"  and adminServerAssocs.source_target_guid = app.target_guid\n" + 
				"  and adminServerAssocs.assoc_target_guid = adminSrvr.target_guid\n" + 
				"  and adminServerAssocs.assoc_guid = assocDef.assoc_guid\n" + 
				"  and assocDef.assoc_def_name = 'managedBy'\n";

        // Four columns; layout 2 with :tn and :tt.
        m_ocmColumnCount = 4;
        m_emToOcmQueryParamLayout = 2;
    }
    
    /**
     * Returns path, load order and type of application :tn, read from the current
     * weblogic_j2eeserver_config snapshot of each server linked to it through a managedServer
     * association. Snapshot rows are matched by name with everything from the first # removed. For
     * example, x#v2 is compared as x against the simpleAppName property.
     */
    private void generateApplicationQuery()
    {
		m_emToOcmQuery =
		"SELECT app.path as PATH, app.loadorder as LOADORDER, app.type as TYPE\n" + 
		"FROM mgmt_ecm_gen_snapshot gen_snapshot, mgmt_targets assocTgt, mgmt_targets appTgt, mgmt_target_assocs assocs, mgmt_weblogic_application app, mgmt_target_properties appProps, mgmt_target_assoc_defs defName\n" + 
		"WHERE appTgt.target_name = :tn\n" + 
		"  AND appTgt.target_type = :tt\n" + 
		"  AND assocs.source_target_guid = appTgt.target_guid\n" + 
		"  AND assocTgt.target_guid = assocs.assoc_target_guid\n" + 
		"  AND assocTgt.target_type = 'weblogic_j2eeserver'\n" + 
		"  AND gen_snapshot.target_name = assocTgt.target_name\n" + 
		"  AND gen_snapshot.snapshot_type = 'weblogic_j2eeserver_config'\n" + 
		"  AND gen_snapshot.is_current = 'Y'  \n" + 
		"  AND app.ecm_snapshot_id = gen_snapshot.snapshot_guid\n" + 
		"  AND defName.assoc_guid = assocs.assoc_guid\n" + 
		"  AND defName.assoc_def_name = 'managedServer'\n" + 
		"  AND appProps.target_guid = appTgt.target_guid\n" + 
		"  AND appProps.property_name = 'simpleAppName'\n" + 
		"  AND appProps.property_value = (CASE WHEN instr(app.name, '#') != 0 THEN substr(app.name, 1, instr(app.name, '#') -1) ELSE app.name END )\n";
        // Three columns; layout 2 with :tn and :tt.
        m_ocmColumnCount = 3;
        m_emToOcmQueryParamLayout = 2;
    }

    /**
     * Reports as runs_on each weblogic_j2eeserver in the target's weblogic_domain whose display
     * name equals the target's ServerNames property. TARGET_PROPERTY is host name and OracleHome.
     * The name always uses the third-segment form without an isJRFApplicable check, so /a/b/c
     * becomes /Farm_b/c.
     */
    private void generateDIPAssocQuery()
    {
        m_emToOcmQuery =
            "SELECT 'runs_on' as ASSOCIATION_TYPE, ('/Farm_' || substr(assocTgt.target_name,instr(assocTgt.target_name,substr(assocTgt.target_name,instr(assocTgt.target_name, '/', 1, 2) + 1 ,instr(assocTgt.target_name, '/', 1, 3) - instr(assocTgt.target_name, '/', 1, 2) - 1)))) as TARGET_NAME, assocTgt.target_type as TARGET_TYPE, assocTgt.host_name || ':' || tgtProp.property_value as TARGET_PROPERTY\n" +
            "FROM mgmt_targets assocTgt, mgmt_targets dipTgt, mgmt_target_assocs assocdip, mgmt_target_assocs assocsvr, mgmt_targets tgt, mgmt_target_properties props, mgmt_target_properties tgtProp\n" +
            "WHERE dipTgt.target_name = :tn AND dipTgt.target_type = :tt\n" +
            "  AND dipTgt.target_guid = assocdip.source_target_guid AND assocdip.assoc_target_guid= tgt.target_guid AND tgt.target_type='weblogic_domain'\n" +
            "  AND props.target_guid = dipTgt.target_guid AND props.property_type='INSTANCE' AND props.property_name='ServerNames'\n" +
            "  AND props.property_value = assocTgt.display_name AND assocTgt.target_type='weblogic_j2eeserver' \n" +
            "  AND assocTgt.target_guid = assocsvr.source_target_guid AND assocsvr.assoc_target_guid = assocdip.assoc_target_guid\n" +
            "  AND assocTgt.target_guid = tgtProp.target_guid AND tgtProp.property_name = 'OracleHome' AND tgtProp.property_type='INSTANCE'\n";
        m_ocmColumnCount = 4;
        // Four columns; layout 2 with :tn and :tt.
        m_emToOcmQueryParamLayout = 2;
	}
 
	/**
	 * Returns the MachineName and Port instance properties of each weblogic_domain associated with
	 * target :tn. It also returns a /Farm_ domain name built from everything after the second
	 * slash, so /a/b gives /Farm_b. Each associated domain gives one row.
	 */
	private void generateDIPAdminSvrQuery()
	{
	    m_emToOcmQuery =
			"SELECT hst.property_value AS ADMIN_SVR_JMX_HOST, prt.property_value AS ADMIN_SVR_JMX_PORT, \n" + 
			"('/Farm_' || substr(dmnTgt.target_name, instr(dmnTgt.target_name, substr(dmnTgt.target_name, instr(dmnTgt.target_name, '/', 1, 2) + 1)))) AS ADMIN_SVR_DOMAIN\n" +
			"FROM mgmt_targets dipTgt, mgmt_targets dmnTgt, mgmt_target_assocs assoc, mgmt_target_properties hst, mgmt_target_properties prt\n" + 
			"WHERE dipTgt.target_name = :tn AND dipTgt.target_type = :tt\n" + 
			"  AND dipTgt.target_guid = assoc.source_target_guid AND assoc.assoc_target_guid = dmnTgt.target_guid AND dmnTgt.target_type='weblogic_domain'\n" + 
			"  AND hst.target_guid = dmnTgt.target_guid AND hst.property_type = 'INSTANCE' AND hst.property_name='MachineName'\n" + 
			"  AND prt.target_guid = dmnTgt.target_guid AND prt.property_type = 'INSTANCE' AND prt.property_name='Port'\n";
	    m_ocmColumnCount = 3;
	    // Three columns; layout 2 with :tn and :tt.
	    m_emToOcmQueryParamLayout = 2;
	}

	/**
	 * Like the Application query, but reached through the target's domain and ServerNames
	 * property. The snapshot row is matched against a name built from the appName property: its
	 * first three characters, '#', then the text between the first '(' and the first ')'. For
	 * example, abc(v1) yields abc#v1.
	 */
	private void generateDIPWebApplicationQuery()
	{
	    m_emToOcmQuery =
			"SELECT app.path as PATH, app.loadorder as LOADORDER, app.type as TYPE \n" +
			"FROM mgmt_targets assocTgt, mgmt_targets dipTgt, mgmt_target_assocs assocdip, mgmt_target_assocs assocsvr, mgmt_targets tgt, mgmt_target_properties props, \n" +
			"  mgmt_ecm_gen_snapshot gen_snapshot, mgmt_weblogic_application app, mgmt_target_properties appProps\n" +
			"WHERE dipTgt.target_name = :tn\n" +
			"  AND dipTgt.target_type = :tt\n" +
			"  AND dipTgt.target_guid = assocdip.source_target_guid\n" +
			"  AND assocdip.assoc_target_guid= tgt.target_guid\n" +
			"  AND tgt.target_type='weblogic_domain'\n" +
			"  AND props.target_guid = dipTgt.target_guid \n" +
			"  AND props.property_type='INSTANCE' AND props.property_name='ServerNames' AND props.property_value = assocTgt.display_name \n" +
			"  AND assocTgt.target_type='weblogic_j2eeserver' AND assocTgt.target_guid = assocsvr.source_target_guid AND assocsvr.assoc_target_guid = assocdip.assoc_target_guid\n" +
			"  AND gen_snapshot.target_name = assocTgt.target_name\n" +
			"  AND gen_snapshot.snapshot_type = 'weblogic_j2eeserver_config'\n" +
			"  AND gen_snapshot.is_current = 'Y'\n" +
			"  AND app.ecm_snapshot_id = gen_snapshot.snapshot_guid\n" +
			"  AND appProps.target_guid = dipTgt.target_guid AND appProps.property_type='INSTANCE' AND appProps.property_name='appName'\n" + 
			"  AND app.name = substr(appProps.property_value,1,3)||'#'||substr(appProps.property_value,instr(appProps.property_value,'(')+1,instr(appProps.property_value,')')-instr(appProps.property_value,'(')-1)\n";
	    m_ocmColumnCount = 3;
	    // Three columns; layout 2 with :tn and :tt.
	    m_emToOcmQueryParamLayout = 2;
	}

	/**
	 * Same joins and TARGET_NAME transform as the DIP association query, starting from the target
	 * :tn of type :tt under the alias oifTgt.
	 */
	private void generateOIFAssocQuery()
	{
	    m_emToOcmQuery =
			"SELECT 'runs_on' as ASSOCIATION_TYPE, ('/Farm_' || substr(assocTgt.target_name,instr(assocTgt.target_name,substr(assocTgt.target_name,instr(assocTgt.target_name, '/', 1, 2) + 1 ,instr(assocTgt.target_name, '/', 1, 3) - instr(assocTgt.target_name, '/', 1, 2) - 1)))) as TARGET_NAME, assocTgt.target_type as TARGET_TYPE, assocTgt.host_name || ':' || tgtProp.property_value as TARGET_PROPERTY\n" +
			"FROM mgmt_targets assocTgt, mgmt_targets oifTgt, mgmt_target_assocs assocoif, mgmt_target_assocs assocsvr, mgmt_targets tgt, mgmt_target_properties props, mgmt_target_properties tgtProp\n" +
			"WHERE oifTgt.target_name = :tn AND oifTgt.target_type = :tt\n" +
			"  AND oifTgt.target_guid = assocoif.source_target_guid AND assocoif.assoc_target_guid= tgt.target_guid AND tgt.target_type='weblogic_domain'\n" +
			"  AND props.target_guid = oifTgt.target_guid AND props.property_type='INSTANCE' AND props.property_name='ServerNames'\n" +
			"  AND props.property_value = assocTgt.display_name AND assocTgt.target_type='weblogic_j2eeserver' \n" +
			"  AND assocTgt.target_guid = assocsvr.source_target_guid AND assocsvr.assoc_target_guid = assocoif.assoc_target_guid\n" +
			"  AND assocTgt.target_guid = tgtProp.target_guid AND tgtProp.property_name = 'OracleHome' AND tgtProp.property_type='INSTANCE'\n";
        m_ocmColumnCount = 4;
	    // Four columns; layout 2 with :tn and :tt.
	    m_emToOcmQueryParamLayout = 2;
	}

	/**
	 * Same admin-server lookup as the DIP version, through the weblogic_domain associated with the
	 * target.
	 */
	private void generateOIFAdminSvrQuery()
	{
	    m_emToOcmQuery =
			"SELECT hst.property_value AS ADMIN_SVR_JMX_HOST, prt.property_value AS ADMIN_SVR_JMX_PORT, \n" + 
			"('/Farm_' || substr(dmnTgt.target_name, instr(dmnTgt.target_name, substr(dmnTgt.target_name, instr(dmnTgt.target_name, '/', 1, 2) + 1)))) AS ADMIN_SVR_DOMAIN\n" +
			"FROM mgmt_targets oifTgt, mgmt_targets dmnTgt, mgmt_target_assocs assoc, mgmt_target_properties hst, mgmt_target_properties prt\n" + 
			"WHERE oifTgt.target_name = :tn AND oifTgt.target_type = :tt\n" + 
			"  AND oifTgt.target_guid = assoc.source_target_guid AND assoc.assoc_target_guid = dmnTgt.target_guid AND dmnTgt.target_type='weblogic_domain'\n" + 
			"  AND hst.target_guid = dmnTgt.target_guid AND hst.property_type = 'INSTANCE' AND hst.property_name='MachineName'\n" + 
			"  AND prt.target_guid = dmnTgt.target_guid AND prt.property_type = 'INSTANCE' AND prt.property_name='Port'\n";
	    m_ocmColumnCount = 3;
	    m_emToOcmQueryParamLayout = 2;
	}

	/**
	 * Same application lookup as the DIP web application query, including the three-character name
	 * and '#' construction from appName.
	 */
	private void generateOIFWebApplicationQuery()
	{
	    m_emToOcmQuery =
			"SELECT app.path as PATH, app.loadorder as LOADORDER, app.type as TYPE \n" +
			"FROM mgmt_targets assocTgt, mgmt_targets oifTgt, mgmt_target_assocs assocoif, mgmt_target_assocs assocsvr, mgmt_targets tgt, mgmt_target_properties props, \n" +
			"  mgmt_ecm_gen_snapshot gen_snapshot, mgmt_weblogic_application app, mgmt_target_properties appProps\n" +
			"WHERE oifTgt.target_name = :tn\n" +
			"  AND oifTgt.target_type = :tt\n" +
			"  AND oifTgt.target_guid = assocoif.source_target_guid\n" +
			"  AND assocoif.assoc_target_guid= tgt.target_guid\n" +
			"  AND tgt.target_type='weblogic_domain'\n" +
			"  AND props.target_guid = oifTgt.target_guid \n" +
			"  AND props.property_type='INSTANCE' AND props.property_name='ServerNames' AND props.property_value = assocTgt.display_name \n" +
			"  AND assocTgt.target_type='weblogic_j2eeserver' AND assocTgt.target_guid = assocsvr.source_target_guid AND assocsvr.assoc_target_guid = assocoif.assoc_target_guid\n" +
			"  AND gen_snapshot.target_name = assocTgt.target_name\n" +
			"  AND gen_snapshot.snapshot_type = 'weblogic_j2eeserver_config'\n" +
			"  AND gen_snapshot.is_current = 'Y'\n" +
			"  AND app.ecm_snapshot_id = gen_snapshot.snapshot_guid\n" +
			"  AND appProps.target_guid = oifTgt.target_guid AND appProps.property_type='INSTANCE' AND appProps.property_name='appName'\n" + 
			"  AND app.name = substr(appProps.property_value,1,3)||'#'||substr(appProps.property_value,instr(appProps.property_value,'(')+1,instr(appProps.property_value,')')-instr(appProps.property_value,'(')-1)\n";

	    m_ocmColumnCount = 3;
	    // Three columns; layout 2 with :tn and :tt.
	    m_emToOcmQueryParamLayout = 2;
	}

	/**
	 * Two sets joined by UNION. The first gives member_of rows for each associated
	 * weblogic_domain, with TARGET_PROPERTY built as MachineName:Port:domain name. The second
	 * gives connects_to rows for an oracle_database with a NULL TARGET_NAME, parsed from the
	 * ConnectDescriptor property. The host part skips the five characters of HOST= and ends before
	 * the second ')' of the whole descriptor. The service part skips the thirteen characters of
	 * SERVICE_NAME= and ends before the sixth ')'.
	 */
	private void generateOIDAssocQuery()
	{
	    m_emToOcmQuery =
			"SELECT 'member_of' as ASSOCIATION_TYPE, ('/Farm_' || substr(assocTgt.target_name,instr(assocTgt.target_name,substr(assocTgt.target_name,instr(assocTgt.target_name, '/', 1, 2) + 1)))) as TARGET_NAME, assocTgt.target_type as TARGET_TYPE, \n" +
			"tgtProp1.property_value || ':' || tgtProp2.property_value || ':' || assocTgt.target_name as TARGET_PROPERTY\n" +
            " FROM mgmt_targets assocTgt, mgmt_target_assocs asso, mgmt_targets oidTgt, mgmt_target_properties tgtProp1, mgmt_target_properties tgtProp2 \n" +
            "WHERE oidTgt.target_name = :tn AND oidTgt.target_type = :tt\n" +
			" AND oidTgt.target_guid = asso.source_target_guid AND asso.assoc_target_guid= assocTgt.target_guid AND assocTgt.target_type='weblogic_domain'\n" +
            " AND tgtProp1.target_guid = oidTgt.target_guid AND tgtProp1.property_type = 'INSTANCE' AND tgtProp1.property_name = 'MachineName'\n" +
            " AND tgtProp2.target_guid = oidTgt.target_guid AND tgtProp2.property_type = 'INSTANCE' AND tgtProp2.property_name = 'Port'\n" +

            "\nUNION\n\n"+

			"SELECT 'connects_to' as ASSOCIATION_TYPE, null as TARGET_NAME, 'oracle_database' as TARGET_TYPE, "+
			"(substr(props.property_value, instr(props.property_value,'HOST')+5,instr(props.property_value,')',1,2)-instr(props.property_value,'HOST')-5)||':'||"+
			"substr(props.property_value, instr(props.property_value,'SERVICE_NAME')+13,instr(props.property_value,')',1,6)-instr(props.property_value,'SERVICE_NAME')-13)) as "+
			"TARGET_PROPERTY\n"+
			"FROM mgmt_target_properties props, mgmt_targets oidTgt\n"+
			"WHERE oidTgt.target_name = :tn and oidTgt.target_type = :tt\n"+
			"  and oidTgt.target_guid = props.target_guid and props.property_type = 'INSTANCE' and props.property_name='ConnectDescriptor'\n";
	    m_ocmColumnCount = 4;
	    // Layout 6; :tn and :tt each appear twice, once per branch of the UNION.
	    m_emToOcmQueryParamLayout = 6;
	}

	/**
	 * Same admin-server lookup as the DIP and OIF versions.
	 */
	private void generateOIDAdminSvrQuery()
	{
	    m_emToOcmQuery =
			"SELECT hst.property_value AS ADMIN_SVR_JMX_HOST, prt.property_value AS ADMIN_SVR_JMX_PORT, \n" + 
			"('/Farm_' || substr(dmnTgt.target_name, instr(dmnTgt.target_name, substr(dmnTgt.target_name, instr(dmnTgt.target_name, '/', 1, 2) + 1)))) AS ADMIN_SVR_DOMAIN\n" +
			"FROM mgmt_targets oidTgt, mgmt_targets dmnTgt, mgmt_target_assocs assoc, mgmt_target_properties hst, mgmt_target_properties prt\n" + 
			"WHERE oidTgt.target_name = :tn AND oidTgt.target_type = :tt\n" + 
			"  AND oidTgt.target_guid = assoc.source_target_guid AND assoc.assoc_target_guid = dmnTgt.target_guid AND dmnTgt.target_type='weblogic_domain'\n" + 
			"  AND hst.target_guid = dmnTgt.target_guid AND hst.property_type = 'INSTANCE' AND hst.property_name='MachineName'\n" + 
			"  AND prt.target_guid = dmnTgt.target_guid AND prt.property_type = 'INSTANCE' AND prt.property_name='Port'\n";
	    m_ocmColumnCount = 3;
        m_emToOcmQueryParamLayout = 2;
	}

    /**
     * Gives only the member_of half of the OID query, without a database branch, so :tn and :tt
     * appear once each and the layout is 2.
     */
    private void generateOVDAssocQuery()
    {
	    m_emToOcmQuery =
			"SELECT 'member_of' as ASSOCIATION_TYPE, ('/Farm_' || substr(assocTgt.target_name,instr(assocTgt.target_name,substr(assocTgt.target_name,instr(assocTgt.target_name, '/', 1, 2) + 1)))) as TARGET_NAME, assocTgt.target_type as TARGET_TYPE, \n" +
			"tgtProp1.property_value || ':' || tgtProp2.property_value || ':' || assocTgt.target_name as TARGET_PROPERTY\n" +
            " FROM mgmt_targets assocTgt, mgmt_target_assocs asso, mgmt_targets ovdTgt, mgmt_target_properties tgtProp1, mgmt_target_properties tgtProp2 \n" + 
            "WHERE ovdTgt.target_name = :tn AND ovdTgt.target_type = :tt\n" +
			"  AND ovdTgt.target_guid = asso.source_target_guid AND asso.assoc_target_guid= assocTgt.target_guid AND assocTgt.target_type='weblogic_domain'\n" +
            " AND tgtProp1.target_guid = ovdTgt.target_guid AND tgtProp1.property_type = 'INSTANCE' AND tgtProp1.property_name = 'MachineName'\n" +
            " AND tgtProp2.target_guid = ovdTgt.target_guid AND tgtProp2.property_type = 'INSTANCE' AND tgtProp2.property_name = 'Port'\n";
	    m_ocmColumnCount = 4;
        m_emToOcmQueryParamLayout = 2;
	}

	/**
	 * Same admin-server lookup as the other directory targets. It returns host, port and /Farm_
	 * domain name per associated weblogic_domain.
	 */
	private void generateOVDAdminSvrQuery()
	{
	    m_emToOcmQuery =
			"SELECT hst.property_value AS ADMIN_SVR_JMX_HOST, prt.property_value AS ADMIN_SVR_JMX_PORT, \n" + 
			"('/Farm_' || substr(dmnTgt.target_name, instr(dmnTgt.target_name, substr(dmnTgt.target_name, instr(dmnTgt.target_name, '/', 1, 2) + 1)))) AS ADMIN_SVR_DOMAIN\n" +
			"FROM mgmt_targets ovdTgt, mgmt_targets dmnTgt, mgmt_target_assocs assoc, mgmt_target_properties hst, mgmt_target_properties prt\n" + 
			"WHERE ovdTgt.target_name = :tn AND ovdTgt.target_type = :tt\n" + 
			"  AND ovdTgt.target_guid = assoc.source_target_guid AND assoc.assoc_target_guid = dmnTgt.target_guid AND dmnTgt.target_type='weblogic_domain'\n" + 
			"  AND hst.target_guid = dmnTgt.target_guid AND hst.property_type = 'INSTANCE' AND hst.property_name='MachineName'\n" + 
			"  AND prt.target_guid = dmnTgt.target_guid AND prt.property_type = 'INSTANCE' AND prt.property_name='Port'\n";
	    m_ocmColumnCount = 3;
        m_emToOcmQueryParamLayout = 2;
	}
}
