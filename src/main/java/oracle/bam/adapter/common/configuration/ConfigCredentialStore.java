package oracle.bam.adapter.common.configuration;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Credential store configuration source. Provides no properties.
 */
public class ConfigCredentialStore implements ConfigurationSource {

	/** The Constant LOG. */
	private static final Logger LOG = Logger
			.getLogger(ConfigCredentialStore.class.getName());

	/**
	 * Gets the property.
	 *
	 * @param strKey
	 *            the str key
	 * @return always null
	 * @throws Exception
	 *             the exception
	 */
	@Override
	public String getProperty(String strKey) throws Exception {

		// Every key, known or not, yields null, so this source never supplies a value.
		return null;
	}

	/**
	 * Initialize.
	 *
	 * @param initStuff
	 *            the init stuff
	 */
	@Override
	public void initialize(Object initStuff) {
		// Only logs at FINER; the argument is ignored.
		LOG.log(Level.FINER, "initializing ConfigCredentialStore");
	}

}
