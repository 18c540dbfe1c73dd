package oracle.bam.adapter.common.configuration;

import java.util.logging.Logger;

/**
 * Encapsulation of supported parameter names to define the Configuration.
 */
public class ConfigParameterName {

	/** The Constant DEVELOPMENT_MODE_PARAM_NAME. */
	public static final ConfigParameterName DEVELOPMENT_MODE_PARAM_NAME = new ConfigParameterName(
			"DevelopmentMode");

	/** The Constant DISPLAY_UI_STACK_TRACE. */
	public static final ConfigParameterName DISPLAY_UI_STACK_TRACE = new ConfigParameterName(
			"DisplayUIStackTrace");

	/** The Constant ODIAGENT_PORT_PARAM_NAME. */
	public static final ConfigParameterName ODIAGENT_PORT_PARAM_NAME = new ConfigParameterName(
			"ODIAgentPort");

	/** The Constant ODIAGENT_HOST_PARAM_NAME. */
	public static final ConfigParameterName ODIAGENT_HOST_PARAM_NAME = new ConfigParameterName(
			"ODIAgentHost");

	/** The Constant ODIWORK_REPOSITORY_NAME_PARAM_NAME. */
	public static final ConfigParameterName ODIWORK_REPOSITORY_NAME_PARAM_NAME = new ConfigParameterName(
			"ODIWorkRepositoryName");

	/** The Constant ODIPASSWORD_PARAM_NAME. */
	public static final ConfigParameterName ODIPASSWORD_PARAM_NAME = new ConfigParameterName(
			"ODIPassword");

	/** The Constant ODIUSER_PARAM_NAME. */
	public static final ConfigParameterName ODIUSER_PARAM_NAME = new ConfigParameterName(
			"ODIUser");

	/** The Constant ODISERVICE_ENDPOINT_URL_PARAM_NAME. */
	public static final ConfigParameterName ODISERVICE_ENDPOINT_URL_PARAM_NAME = new ConfigParameterName(
			"ODIServiceEndPointURL");

	/** The m_str prefix. */
	private String m_strPrefix = null;

	/** The m_str base name. */
	private final String m_strBaseName;

	/** The m_str param name. */
	private final String m_strParamName;

	/** Logger. */
	private static final Logger m_oLogger = Logger
			.getLogger(ConfigParameterName.class.getName());

	/**
	 * Instantiates a new config parameter name.
	 *
	 * @param paramName
	 *            the param name
	 */
	public ConfigParameterName(String paramName) {
		m_strBaseName = paramName;
		// With no prefix, the full name equals the base name and getPrefix() returns null.
		m_strParamName = m_strBaseName;
	}

	/**
	 * Instantiates a new config parameter name.
	 *
	 * @param strPrefix
	 *            the str prefix
	 * @param strParamName
	 *            the str param name
	 */
	public ConfigParameterName(String strPrefix, String strParamName) {
		m_strPrefix = strPrefix;
		m_strBaseName = strParamName;
		// The prefix and base name are joined by an underscore, e.g. ("Web", "Port") gives
		// "Web_Port". A null prefix is kept as the text "null".
		m_strParamName = m_strPrefix + "_" + m_strBaseName;
	}

	/**
	 * Compare to.
	 *
	 * @param strOther
	 *            the name to compare with
	 * @return the int
	 */
	public int compareTo(String strOther) {
		// Compares the full, prefixed name, not the base name. A null argument throws
		// NullPointerException.
		return m_strParamName.compareTo(strOther);
	}

	/**
	 * Compare to ignore case.
	 *
	 * @param strOther
	 *            the name to compare with
	 * @return the int
	 */
	public int compareToIgnoreCase(String strOther) {
		return m_strParamName.compareToIgnoreCase(strOther);
	}

	/**
	 * Gets the bytes.
	 *
	 * @return the bytes
	 */
	public byte[] getBytes() {
		// Uses the platform default charset, so the bytes can differ between machines.
		return m_strParamName.getBytes();
	}

	/**
	 * Length.
	 *
	 * @return the int
	 */
	public int length() {
		return m_strParamName.length();
	}

	/**
	 * Matches.
	 *
	 * @param strRegex
	 *            the regular expression
	 * @return true, if successful
	 */
	public boolean matches(String strRegex) {
		// The argument is a regular expression, and it must match the whole full name.
		return m_strParamName.matches(strRegex);
	}

	/**
	 * To char array.
	 *
	 * @return the char[]
	 */
	public char[] toCharArray() {
		return m_strParamName.toCharArray();
	}

	/**
	 * To string.
	 *
	 * @return the string
	 */
	@Override
	public final String toString() {
		return m_strParamName;
	}

	/**
	 * Gets the prefix.
	 *
	 * @return the prefix. Returns null if name doesn't have prefix.
	 */
	public final String getPrefix() {
		return m_strPrefix;
	}

	/**
	 * Returns this ConfigParamName base name without any prefix.
	 *
	 * @return the base name
	 */
	public final String getBaseName() {
		return m_strBaseName;
	}
}
