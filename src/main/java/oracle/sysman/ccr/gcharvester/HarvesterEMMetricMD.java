package oracle.sysman.ccr.gcharvester;

/**
  The grist of the harvester's workhorse, the HarvesterTargetsMD class is the
  HarvesterEMMetricMD class. An instance of HarvesterEMMetricMD contains:
  <p>
  <ul>
  <li value="(1)">the name of an EM metric (for example, OracleHomeInventory);
  <li>the harvester kind of the metric (either ECM historical or periodic);
  <li>what would ordinarily be thought of as the metric's collection frequency;
  <li>and an array of instances of the HarvesterOCMMetricMD class, each of which
  contains metadata concerning the corresponding metric of the
  Collection Connector instance of the metric contained in the object.
  </ul>
*/

public class HarvesterEMMetricMD
{
  /**
    A list of possible harvester kinds of a metric.
  */

  public interface Kinds
  {
    /**
      A harvester kind of a metric for which collected data should be stored
      in an ECM historical database table.
    */

    int
      ECM_HISTORICAL = 1;

    /**
      A harvester kind of a metric which is collected periodically.
    */

    int
      PERIODIC = 2;
  }

  /**
   * Set only by the constructor, which rejects invalid input, so every instance has a non-null
   * name and at least one OCM metric.
   */
  private String			m_name = null;
  private int				m_kind;
  private float				m_collectionFrequency;
  private HarvesterOCMMetricMD[]	m_ocmMetrics = null;

  /**
    Creates an instance of an HarvesterEMMetricMD object.

    @param nam the name of the metric.
    @param knd the harvester kind of the metric.
    @param frq the collection frequency of the metric; must be positive if
     <code>knd</code> is of type <VAR>PERIODIC</VAR>.
    @param metrs the array of HarvesterOCMMetricMD instances containing
     metadata concerning the corresponding Collection Connector metric(s)
     supporting the metric.

    @throws IllegalArgumentException thrown when an invalid parameter is
     passed to the constructor;
  */

  public HarvesterEMMetricMD(String nam,
			     int knd,
			     float frq,
                                HarvesterOCMMetricMD[] metrs)
  {
    // The name must be non-null and the kind one of the two Kinds. PERIODIC needs frq > 0, while
    // ECM_HISTORICAL accepts any frequency, including zero or negative. metrs must be non-null and
    // non-empty, but its elements are not checked for null.
    if (null != nam &&
	(Kinds.ECM_HISTORICAL == knd || Kinds.PERIODIC == knd) &&
	!(Kinds.PERIODIC == knd && frq <= 0) &&
        null != metrs && 0 != metrs.length)
    {
      m_name = nam;
      m_kind = knd;
      m_collectionFrequency = frq;
      // Stores the caller's array itself, so later changes to it are visible here.
      m_ocmMetrics = metrs;
    }
    else
      throw new IllegalArgumentException(HarvesterException.HARVESTER_LOGGING_PREFIX +
        "invalid parameter passed to " +
        "HarvesterEMMetricMD constructor");
  }

  String getName()
  {
    return m_name;
  }

  int getKind()
  {
    return m_kind;
  }

  float getCollectionFrequency()
  {
    return m_collectionFrequency;
  }

  /**
   * Returns the stored array itself, not a copy.
   */
  HarvesterOCMMetricMD[] getOCMMetrics()
  {
    return m_ocmMetrics;
  }
}
