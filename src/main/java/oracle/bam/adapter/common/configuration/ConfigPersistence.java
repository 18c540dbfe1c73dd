package oracle.bam.adapter.common.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Config persistence.
 */
class ConfigPersistence extends Properties implements ConfigurationSource {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -1649184338027345021L;

	/** The ConfigPersistence Logger. */
	static final Logger LOG = Logger
			.getLogger(ConfigPersistence.class.getName());

	/** System Properties Prefix. */
	public static final String SYSTEM_PROP_PREFIX = "BAM.";

	/**
	 * Creates a new Properties object.
	 */
	public ConfigPersistence() {

		// BAM system properties become the defaults, so any value loaded from a file overrides
		// them and lookups fall back to them.
		super(getBamSystemProperties());
	}

	/**
	 * This call is not supported.
	 * 
	 * @param defaults
	 *            the defaults
	 */
	protected ConfigPersistence(Properties defaults) {
		// Rejected so the defaults always come from the BAM system properties.
		throw new UnsupportedOperationException(
				"Constructor not supported: ConfigPersistence(java.util.Properties)");
	}

	/**
	 * Returns full path to the default BAM configuration file for the give
	 * application.
	 * 
	 * @param appName
	 *            Name of the application whose config file is to be returned
	 *            (e.g. "Web", "Server", etc.)
	 * @return Full path to the default BAM configuration file as String
	 */
	public static String getDefaultConfigFile(String appName) {
		String strPath = "./WEB-INF/config"; // NON-NLS-1
		// The match is case-sensitive. "CacheInit" gives "./config/BAMCacheInitConfig.xml", while
		// "Web" gives "./WEB-INF/config/BAMWebConfig.xml". A null name throws
		// NullPointerException.
		if (appName.compareTo("CacheInit") == 0
				|| appName.compareTo("ICommand") == 0) { // NON-NLS-1 //NON-NLS-2
			strPath = "./config"; // NON-NLS-1
		}
		String configFile = strPath + "/" + makeFileName(appName);
		return configFile;
	}

	/**
	 * Loads configuration from a file.
	 * 
	 * @param oFile
	 *            the o file
	 * @throws Exception
	 *             the exception
	 */
	void loadConfiguration(File oFile) throws Exception {
		System.out.println("<<< >>> configuration with String");

		if (LOG.isLoggable(Level.FINER)) {
			LOG.log(Level.FINER, MessageFormat.format(
					"loadConfiguration(File) entered. File={0}", oFile));
		}

		// Both checks run before any stream is opened, so a null or missing file fails with a
		// plain Exception and reads nothing.
		if (oFile == null) {
			throw new Exception("unable to load configuration file");
		}

		if (!oFile.exists()) {
			throw new Exception("unable to load configuration from file: "
					+ oFile.getName());
		}

		// The stream is closed whether or not its XML parses.
		try (FileInputStream oStream = new FileInputStream(oFile)) {
			this.loadConfiguration(oStream);
		}

		if (LOG.isLoggable(Level.FINER)) {
			LOG.log(Level.FINER, "loadConfiguration(File) returning.");
		}
	}

	/**
	 * Load configuration.
	 * 
	 * @param oStream
	 *            the o stream
	 * @throws Exception
	 *             the exception
	 */
	public synchronized void loadConfiguration(InputStream oStream)
			throws Exception {
		System.out.println("<<< >>> configuration with stream");

		if (LOG.isLoggable(Level.FINER)) {
			LOG.log(Level.FINER, MessageFormat.format(
					"loadConfiguration(InputStream) entered. InputStream={0}",
					oStream));
		}

		if (oStream == null) {
			throw new Exception("unable to load configuration from stream");
		}

		XMLReader reader = XMLReaderFactory.createXMLReader();
		// do not resolve external entities
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// The handler writes each leaf element back into this object through addProperty.
		reader.setContentHandler(new ConfigContentHandler(this));
		// The stream is parsed in full under this object's lock, so two loads into the same object
		// do not interleave.
		reader.parse(new InputSource(oStream));

		if (LOG.isLoggable(Level.FINER)) {
			LOG.log(Level.FINER, "loadConfiguration(InputStream) returning.");
		}
	}

	/**
	 * Builds the config file name for the given application.
	 * 
	 * @param appName
	 *            e.g. "Web", "Server", "Common", "CacheInit", "ICommand".
	 * @return the file name, like BAMWebConfig.xml
	 */
	private static String makeFileName(String appName) {
		// For example, "Server" gives "BAMServerConfig.xml".
		return "BAM" + appName + "Config.xml";
	}

	/**
	 * Adds the property.
	 * 
	 * @param strKey
	 *            the str key
	 * @param strValue
	 *            the str value
	 * @return the string
	 */
	public String addProperty(String strKey, String strValue) {
		System.out.println("<<< >>> Adding property with Key : " + strKey);

		if (LOG.isLoggable(Level.FINER)) {
			LOG.log(Level.FINER, MessageFormat.format(
					"addProperty entered. key={0} value={1} unitTestMode={3}",
					strKey, strValue));
		}

		// The earlier value is looked up but then replaced, so the method always returns the value
		// just stored.
		String strRetval = this.getProperty(strKey);
		// Goes through put, so periods in the key become underscores.
		this.put(strKey, strValue);

		strRetval = strValue;

		if (LOG.isLoggable(Level.FINER)) {
			LOG.log(Level.FINER, MessageFormat.format(
					"addProperty returning {0}", strRetval));
		}

		return strRetval;
	}

	/**
	 * Sets the property.
	 * 
	 * @param strKey
	 *            the str key
	 * @param strValue
	 *            the str value
	 * @return the object
	 */
	@Override
	public Object setProperty(String strKey, String strValue) {
		if (LOG.isLoggable(Level.FINER)) {
			LOG.log(Level.FINER, MessageFormat.format(
					"setProperty entered. key={0} value={1}", strKey, strValue));
		}

		// The key is translated first, so "a.b" and "a_b" set the same entry.
		Object oRetval = super.setProperty(translatePropertyName(strKey),
				strValue);

		if (LOG.isLoggable(Level.FINER)) {
			LOG.log(Level.FINER, MessageFormat.format(
					"setProperty returning {0}", oRetval));
		}

		return oRetval;
	}

	/**
	 * Gets the property.
	 * 
	 * @param strKey
	 *            the str key
	 * @return the property
	 */
	@Override
	public String getProperty(String strKey) {
		// Lookups translate the key the same way as writes, so a dotted or an underscored name
		// finds the same value.
		return super.getProperty(translatePropertyName(strKey));
	}

	/**
	 * Gets the property.
	 * 
	 * @param strKey
	 *            the str key
	 * @param strDefault
	 *            the str default
	 * @return the property
	 */
	@Override
	public String getProperty(String strKey, String strDefault) {
		return super.getProperty(translatePropertyName(strKey), strDefault);
	}

	/**
	 * Contains key.
	 * 
	 * @param oKey
	 *            the o key
	 * @return true, if successful
	 */
	@Override
	public boolean containsKey(Object oKey) {
		// String keys are translated; keys of other types are used as they are.
		return super.containsKey(translateKey(oKey));
	}

	/**
	 * Gets the.
	 * 
	 * @param oKey
	 *            the o key
	 * @return the object
	 */
	@Override
	public Object get(Object oKey) {
		return super.get(translateKey(oKey));
	}

	/**
	 * Put.
	 * 
	 * @param oKey
	 *            the o key
	 * @param oValue
	 *            the o value
	 * @return the object
	 */
	@Override
	public Object put(Object oKey, Object oValue) {
		if (LOG.isLoggable(Level.FINER)) {
			LOG.log(Level.FINER, MessageFormat.format("put entered. key={0} value={1}", oKey, oValue));
		}

		// Every write stores the translated key, so the table never holds a dotted String key.
		Object oRetval = super.put(translateKey(oKey), oValue);

		if (LOG.isLoggable(Level.FINER)) {
			LOG.log(Level.FINER, MessageFormat.format("put returning {0}", oRetval));

		}

		return oRetval;
	}

	/**
	 * Removes the.
	 * 
	 * @param oKey
	 *            the o key
	 * @return the object
	 */
	@Override
	public Object remove(Object oKey) {
		if (LOG.isLoggable(Level.FINER)) {
			LOG.log(Level.FINER, MessageFormat.format("remove entered. key={0}", oKey));
		}

		Object oRetval = super.remove(translateKey(oKey));

		if (LOG.isLoggable(Level.FINER)) {
			LOG.log(Level.FINER, MessageFormat.format("remove returning {0}", oRetval));

		}

		return oRetval;
	}

	/**
	 * This call is not supported.
	 * 
	 * @param oMap
	 *            the o map
	 */
	@Override
	public void putAll(Map oMap) {
		// Always rejected, so entries can only be added one at a time through put.
		throw new UnsupportedOperationException(
				"Method not supported: putAll(java.util.Map)");
	}

	/**
	 * Returns the translated key: periods in String keys (i.e. "com.oracle")
	 * are replaced by underscores.
	 * 
	 * @param oKey
	 *            the o key
	 * @return the object
	 */
	private static Object translateKey(Object oKey) {
		return (oKey instanceof String ? translatePropertyName((String) oKey) : oKey);
	}

	/**
	 * Returns the translated property name: periods (i.e. "com.oracle") are
	 * replaced by underscores.
	 * 
	 * @param strPropertyName
	 *            the str property name
	 * @return the string
	 */
	static String translatePropertyName(String strPropertyName) {
		// Null and names without a period are returned unchanged. "com.oracle.x" becomes
		// "com_oracle_x".
		if ((strPropertyName != null) && (strPropertyName.indexOf(".") != -1))
			strPropertyName = strPropertyName.replaceAll("\\x2E", "_"); //$NON-NLS-1$ //$NON-NLS-2$
		return strPropertyName;
	}

	/**
	 * Returns List of BAM System Properties (prefixed with the value defined by
	 * $BAM.) only having everything after the prefix.
	 * 
	 * @return static Java system properties detected for this Config.
	 */
	private static Properties getBamSystemProperties() {
		if (LOG.isLoggable(Level.FINER)) {
			LOG.log(Level.FINER, "getBamSystemProperties() entered."); //$NON-NLS-1$
		}

		Properties oRetval = new Properties();
		Properties oProps = new Properties();
		// The loop runs over a copy of the system properties, not over the live set.
		oProps.putAll(System.getProperties());

		String strName;
		Object oKey = null;
		for (Enumeration oEnum = oProps.propertyNames(); oEnum
				.hasMoreElements();) {
			oKey = oEnum.nextElement();
			strName = (oKey instanceof String ? (String) oKey : null);

			// The name must be longer than "BAM.", so a bare "BAM." is skipped. "BAM.a.b" is
			// stored as "a_b".
			if ((strName != null) && (strName.length() > SYSTEM_PROP_PREFIX
					.length())
					&& (strName.startsWith(SYSTEM_PROP_PREFIX))) {
				oRetval.put(translatePropertyName(strName
						.substring(SYSTEM_PROP_PREFIX.length())),
						oProps.get(strName));
			}
		}

		if (LOG.isLoggable(Level.FINER)) {
			LOG.log(Level.FINER, MessageFormat.format(
					"getBamSystemProperties() returning {0}", oRetval)); //$NON-NLS-1$
		}

		return oRetval;
	}

	/**
	 * The Class ConfigContentHandler.
	 */
	class ConfigContentHandler extends DefaultHandler {
		
		/**
		 * Characters.
		 * 
		 * @param ch
		 *            the ch
		 * @param start
		 *            the start
		 * @param length
		 *            the length
		 * @throws SAXException
		 *             the sAX exception
		 */
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);

			// Text counts only between an element's start and its first end tag. Text in a parent
			// after a child has closed is dropped.
			if (this.name != null) {
				char[] dest = new char[length];
				System.arraycopy(ch, start, dest, 0, length);
				this.value.append(dest);
			}
		}

		/** The config props. */
		private ConfigPersistence configProps = null;

		/** The name. */
		private String name;

		/** The value. */
		private StringBuilder value;

		/**
		 * Instantiates a new config content handler.
		 * 
		 * @param configProps
		 *            the config props
		 */
		public ConfigContentHandler(ConfigPersistence configProps) {
			this.configProps = configProps;
		}

		/**
		 * End element.
		 * 
		 * @param uri
		 *            the namespace uri
		 * @param localName
		 *            the local name
		 * @param qName
		 *            the q name
		 * @throws SAXException
		 *             the sAX exception
		 */
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);

			// Only the innermost elements become properties, because the parent's end tag sees a
			// name already cleared by its child. An empty element stores "", and a repeated name
			// keeps the last value.
			if (isProperty(this.name) && this.value != null) {
				Logger logger = Logger.getLogger(
						ConfigPersistence.class.getName());
				String strMsg = "adding property - name: "+this.name+" value: "+this.value;
				logger.finest(strMsg);
				this.configProps.addProperty(this.name, this.value.toString());
			}

			this.name = null;
			this.value = null;
		}

		/**
		 * Error.
		 * 
		 * @param exception
		 *            the parse exception
		 * @throws SAXException
		 *             the sAX exception
		 */
		@Override
		public void error(SAXParseException exception) throws SAXException {
			super.error(exception);
		}

		/**
		 * Fatal error.
		 * 
		 * @param exception
		 *            the parse exception
		 * @throws SAXException
		 *             the sAX exception
		 */
		@Override
		public void fatalError(SAXParseException exception) throws SAXException {
			super.fatalError(exception);
		}

		/**
		 * Start element.
		 * 
		 * @param namespaceURI
		 *            the namespace uri
		 * @param localName
		 *            the local name
		 * @param qName
		 *            the q name
		 * @param atts
		 *            the atts
		 * @throws SAXException
		 *             the sAX exception
		 */
		@Override
		public void startElement(String namespaceURI, String localName,
				String qName, Attributes atts) throws SAXException {

			if (LOG.isLoggable(Level.FINER)) {
				LOG.log(Level.FINER,
						MessageFormat
								.format("startElement entered. namespaceURI={0} localName={1} qName={2} atts={3}",namespaceURI, localName, qName, atts)); //$NON-NLS-1$
			}

			super.startElement(namespaceURI, localName, qName, atts);
			// A nested start tag discards any text already gathered for its parent.
			this.name = qName;
			this.value = new StringBuilder();

			if (LOG.isLoggable(Level.FINER)) {
				LOG.log(Level.FINER, "startElement returning."); //$NON-NLS-1$
			}
		}

		/**
		 * Warning.
		 * 
		 * @param exception
		 *            the parse exception
		 * @throws SAXException
		 *             the sAX exception
		 */
		@Override
		public void warning(SAXParseException exception) throws SAXException {
			super.warning(exception);
		}
	}

	/**
	 * Returns true if this name should be treated as a property rather than a
	 * nested config block.
	 * 
	 * @param name
	 *            Name of the item to evaluate whether or not it should be
	 *            considered as a configuration property.
	 * @return True if the given item should be considered a property rather
	 *         than a configuration block, false otherwise.
	 */
	public boolean isProperty(String name) {
		if (name == null)
			return false;

		// The root block names are matched without regard to case and are never stored; every
		// other element name counts as a property.
		if (name.compareToIgnoreCase("BAMWeb") != 0 //$NON-NLS-1$
				&& name.compareToIgnoreCase("BAMServer") != 0 //$NON-NLS-1$
				&& name.compareToIgnoreCase("BAMCommon") != 0 //$NON-NLS-1$
				&& name.compareToIgnoreCase("BAMICommand") != 0 //$NON-NLS-1$
				&& name.compareToIgnoreCase("BAMCacheInit") != 0) //$NON-NLS-1$
			return true;

		return false;
	}

	@Override
	public void initialize(Object initStuff) {
	}
}
