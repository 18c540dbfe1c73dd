package oracle.bam.adapter.common.configuration;

/**
 * Bam Common specific constants.
 */
public class BAMConstants {

	/** The path separator. */
	public static final String PATH_SEPARATOR = "/";

	/** The oracle system user. */
	private static final String c_strOracleSystemUser = "OracleSystemUser";

	/** The anonymous user. */
	private static final String c_strAnonymousUser = "anonymous";

	/**
	 * Gets the oracle system user.
	 *
	 * @return the oracle system user
	 */
	public static String getOracleSystemUser() {
		// The name is fixed and there is no setter, so every call returns the same string.
		return c_strOracleSystemUser;
	}

	/**
	 * Gets the anonymous user.
	 *
	 * @return the anonymous user
	 */
	public static String getAnonymousUser() {
		// The same applies here: the anonymous name is a constant and cannot be changed at run
		// time.
		return c_strAnonymousUser;
	}

	/**
	 * BAM DataSource Connection String. Contains connection information for the
	 * BAM datasource.
	 */
	public static final ConfigParameterName CONNECTION_PARAM_NAME = new ConfigParameterName(
			"ConnectionString");

	/**
	 * BAM DataSource name.
	 */
	public static final ConfigParameterName DATASOURCE_PARAM_NAME = new ConfigParameterName(
			"DataSource");

	/** Unit test mode parameter name. */
	public static final ConfigParameterName UNIT_TEST_MODE_PARAM_NAME = new ConfigParameterName(
			"UnitTestMode");

	/** Unit test mode default value. */
	public static final boolean DEFAULT_UNIT_TEST_NAME_VALUE = false;

	/**
	 * Bam Config File Paths for the BAM base config files (common+web+server) .
	 */
	public static final ConfigParameterName COMMON_CONFIG_FILE_NAME_PARAM_NAME = new ConfigParameterName(
			"BAMCommonConfigFileName");

	/** Definition of COMMON_CONFIG_TEST_FILE_NAME_PARAM_NAME. */
	public static final ConfigParameterName COMMON_CONFIG_TEST_FILE_NAME_PARAM_NAME = new ConfigParameterName(
			"BAMCommonConfigTestFileName");

	/** Definition of TEST_CONFIG_DIRECTORY_PARAM_NAME. */
	public static final ConfigParameterName TEST_CONFIG_DIRECTORY_PARAM_NAME = new ConfigParameterName(
			"BAMTestConfigDirectory");

	/** Definition of CONFIG_DIRECTORY_PARAM_NAME. */
	public static final ConfigParameterName CONFIG_DIRECTORY_PARAM_NAME = new ConfigParameterName(
			"BAMConfigDirectory");

	/** Definition of WEB_CONFIG_FILE_NAME_PARAM_NAME. */
	public static final ConfigParameterName WEB_CONFIG_FILE_NAME_PARAM_NAME = new ConfigParameterName(
			"BAMWebConfigFileName");

	/** Definition of WEB_CONFIG_TEST_FILE_NAME_PARAM_NAME. */
	public static final ConfigParameterName WEB_CONFIG_TEST_FILE_NAME_PARAM_NAME = new ConfigParameterName(
			"BAMWebConfigTestFileName");

	/** Definition of WEB_CONFIG_DIRECTORY_PARAM_NAME. */
	public static final ConfigParameterName WEB_CONFIG_DIRECTORY_PARAM_NAME = new ConfigParameterName(
			"BAMWebConfigDirectory");

	/** Definition of SERVER_CONFIG_FILE_NAME_PARAM_NAME. */
	public static final ConfigParameterName SERVER_CONFIG_FILE_NAME_PARAM_NAME = new ConfigParameterName(
			"BAMServerConfigFileName");

	/** Definition of SERVER_CONFIG_TEST_FILE_NAME_PARAM_NAME. */
	public static final ConfigParameterName SERVER_CONFIG_TEST_FILE_NAME_PARAM_NAME = new ConfigParameterName(
			"BAMServerConfigTestFileName");

	/** Definition of SERVER_CONFIG_DIRECTORY_PARAM_NAME. */
	public static final ConfigParameterName SERVER_CONFIG_DIRECTORY_PARAM_NAME = new ConfigParameterName(
			"BAMServerConfigDirectory");

	/** Definition of DEFAULT_COMMON_CONFIG_FILE_NAME_INTERNAL_VALUE. */
	public static final String DEFAULT_COMMON_CONFIG_FILE_NAME_INTERNAL_VALUE = "BAMCommonConfig-internal.xml";

	/** Definition of DEFAULT_SERVER_CONFIG_FILE_NAME_INTERNAL_VALUE. */
	public static final String DEFAULT_SERVER_CONFIG_FILE_NAME_INTERNAL_VALUE = "BAMServerConfig-internal.xml";

	/** Definition of DEFAULT_WEB_CONFIG_FILE_NAME_INTERNAL_VALUE. */
	public static final String DEFAULT_WEB_CONFIG_FILE_NAME_INTERNAL_VALUE = "BAMWebConfig-internal.xml";

	/** Definition of DEFAULT_COMMON_CONFIG_FILE_NAME_VALUE. */
	public static final String DEFAULT_COMMON_CONFIG_FILE_NAME_VALUE = "BAMCommonConfig.xml";

	/** Definition of DEFAULT_SERVER_CONFIG_FILE_NAME_VALUE. */
	public static final String DEFAULT_SERVER_CONFIG_FILE_NAME_VALUE = "BAMServerConfig.xml";

	/** Definition of DEFAULT_WEB_CONFIG_FILE_NAME_VALUE. */
	public static final String DEFAULT_WEB_CONFIG_FILE_NAME_VALUE = "BAMWebConfig.xml";

	/** Definition of DEFAULT_COMMON_CONFIG_FILE_NAME_TEST_VALUE. */
	public static final String DEFAULT_COMMON_CONFIG_FILE_NAME_TEST_VALUE = "BAMCommonConfig-test.xml";

	/** Definition of DEFAULT_SERVER_CONFIG_FILE_NAME_TEST_VALUE. */
	public static final String DEFAULT_SERVER_CONFIG_FILE_NAME_TEST_VALUE = "BAMServerConfig-test.xml";

	/** Definition of DEFAULT_WEB_CONFIG_FILE_NAME_TEST_VALUE. */
	public static final String DEFAULT_WEB_CONFIG_FILE_NAME_TEST_VALUE = "BAMWebConfig-test.xml";

}
