package oracle.bam.adapter.common.configuration;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.as.jmx.framework.PortableMBeanFactory;
import oracle.as.jmx.framework.services.ConfigurationAccess;

/**
 * Process-wide holder of the common configuration. getInstance() creates it lazily, and the
 * initInstance overloads also load an extra file or stream into it.
 */
public class Configuration{


  /**
   * Guards creation of the single instance. All three creation paths use this same monitor.
   */
  static final Object lock = new Object();
  static final String DELIMITER = ".";

  //Configuration file related constants.
  public static final String DEFAULT_CONFIGURATION_FOLDER = "./WEB-INF/config";
  public static final String DEFAULT_CMDLINE_CONFIG_FOLDER = "./config";
  public static final String SEPARATOR = "_";


  public static final String CONFIG_TYPE_CACHE_INIT = "CacheInit";
  public static final String CONFIG_TYPE_ICOMMAND = "ICommand";
  public static final String CONFIG_TYPE_MORPHEUS = "Morpheus";

  public static final String SYSTEM_PROP_PREFIX = "CONFIG_PATH_";

  //Default Development Mode should be false
  private static final boolean DEFAULT_DEVELOPMENT_MODE_VALUE = false;

  private static volatile Configuration s_oConfiguration = null;

  // Cached value of the development mode parameter, refreshed on every configuration change.
  private static boolean s_bDevelopmentMode = false;

  private static final String DEFAULT_CONFIG_FILE_NAME_VALUE = "BAMCommonConfig.xml";

  private static final String DEFAULT_CONFIG_TEST_FILE_NAME_VALUE = "BAMCommonConfig-test.xml";

  private static final Logger LOG = Logger.getLogger(Configuration.class.getName());

  private Configuration(){
    m_ConfigManager = new ConfigurationManager();

    //Load the common configuration settings
    System.out.println("<<< >>>> Loading BAMCommonConfig xml file");
    LoadCommonConfiguration commonConfiguration = new LoadCommonConfiguration();

    // The file name is looked up in the new manager's sources before any file is loaded into it.
    // Unless a source already holds it, "BAMCommonConfig.xml" is used. The result is ignored, so a
    // failed load does not stop construction.
    commonConfiguration.loadCommonConfiguration(m_ConfigManager,
                                                getStringParameterValue(BAMConstants.COMMON_CONFIG_FILE_NAME_PARAM_NAME,
                                                                        DEFAULT_CONFIG_FILE_NAME_VALUE));

    // Read after the common file is loaded, so the unit-test flag and the test file name can come
    // from that file.
    if (getBoolParameterValue(BAMConstants.UNIT_TEST_MODE_PARAM_NAME,false)){
      LOG.fine("Unit Test Mode in effect.");
      String testDirectoryName = getStringParameterValue(BAMConstants.TEST_CONFIG_DIRECTORY_PARAM_NAME,
                                                         "config");
      String testFileName = getStringParameterValue(BAMConstants.COMMON_CONFIG_TEST_FILE_NAME_PARAM_NAME,
                                                    DEFAULT_CONFIG_TEST_FILE_NAME_VALUE);
      // The test file goes into the same manager after the common file, in the given directory
      // ("config" unless configured).
      commonConfiguration.loadCommonConfiguration(m_ConfigManager, 
                                                  testDirectoryName, 
                                                  testFileName);
      
      LOG.fine("Security Status:"+getBoolParameterValue(new ConfigParameterName("ADCDisableSecurity")));
    }

    // Read once the files above are loaded, so a development mode set in them takes effect.
    s_bDevelopmentMode = getBoolParameterValue(ConfigParameterName.DEVELOPMENT_MODE_PARAM_NAME, DEFAULT_DEVELOPMENT_MODE_VALUE);



  }

  /**
   * returns the current configuration instance,
   * creating it on first use.
   */
    public static Configuration getInstance(){
    // Instance is created at most once under lock. Later calls return it without locking.
    if (s_oConfiguration == null){
      synchronized (lock){
        if (s_oConfiguration == null){
          s_oConfiguration = new Configuration();
        }
      }
    }
    return s_oConfiguration;
  }

  /**
   * creates the configuration instance if needed
   * and reads in the configuration file
   * @param strConfigFile
   */
  public static void initInstance(String strConfigFile)
          throws Exception{
    if (s_oConfiguration == null){
      synchronized (lock){
        if (s_oConfiguration == null){
          s_oConfiguration = new Configuration();
        }
      }
    }

    // Loads on every call, even when the instance already existed, then refreshes the cached
    // development mode.
    s_oConfiguration.loadConfiguration(strConfigFile);
  }

  /**
   * creates the configuration instance if needed
   * and reads in the configuration stream
   * @param oStream
   */
  public static void initInstance(InputStream oStream)
          throws Exception{
    if (s_oConfiguration == null){
      synchronized (lock){
        if (s_oConfiguration == null){
          s_oConfiguration = new Configuration();
        }
      }
    }

    s_oConfiguration.loadConfiguration(oStream);
  }

  /**
   * refresh the configuration with the new configuration file
   * as specified by strConfigFile. will throw an exception
   * if the file does not exist or could not be loaded
   * @param strConfigFile
   */
  private void loadConfiguration(String strConfigFile)
        throws Exception{
    m_ConfigManager.loadConfiguration(strConfigFile);
    postChange();
  }

/**
   * refresh the configuration with the configuration read
   * from oStream. will throw an exception
   * if the stream could not be loaded
   * @param oStream
   */
  private void loadConfiguration(InputStream oStream)
        throws Exception{
    m_ConfigManager.loadConfiguration(oStream);
    postChange();
  }

  /**
   * Sets a configuration parameter
   * @param strParameterName
   * @param strValue
   */
  public String addProperty(String strParameterName,
                            String strValue){
    // A null prefix keeps the name unchanged.
    String strRetval = addProperty(null, strParameterName, strValue);
      postChange();

    return strRetval;
  }


  /**
   * Sets a configuration parameter into the specified namespace
   * @param strParameterName
   * @param strValue
   */
  public String addProperty(String strPrefix,
                            String strParameterName,
                            String strValue){
        
      // Only a null prefix is skipped. Prefix "a" with name "b" gives "a.b", and an empty prefix
      // gives ".b".
      strParameterName =
       ((strPrefix == null) ? strParameterName:(strPrefix + DELIMITER + strParameterName));
    
    String strRetval = m_ConfigManager.addConfigProperty(strParameterName, strValue);
    postChange();

    return strRetval;

  }

  /**
   * Sets a configuration parameter
   * @param strParameterName
   * @param oValue
   */
  public Object setProperty(String strParameterName,
                            Object oValue){
    Object oRetval = setProperty(null, strParameterName, oValue);
      postChange();

    return oRetval;
  }      
  
  
  /**
   * Sets a configuration parameter into the specified namespace
   * strPrefix - if there is a hierarchical relationship to the parameter name
   * strParamName - name of the configuration property we are interested in
   * oValue - Object representing the updated value
   */
  public Object setProperty(String strPrefix,
                            String strParameterName,
                            Object oValue) {
    Object oRetval;
    
    strParameterName =
       ((strPrefix == null) ? strParameterName:(strPrefix + DELIMITER + strParameterName));
    
    oRetval = m_ConfigManager.setConfigProperty(strParameterName, oValue);
    postChange();

    return oRetval;

  }
    
  /**
   * Keeps the static s_bDevelopmentMode cache in step with the stores. Every load and property
   * change calls this.
   */
  private void postChange(){
    s_bDevelopmentMode = getBoolParameterValue(ConfigParameterName.DEVELOPMENT_MODE_PARAM_NAME, DEFAULT_DEVELOPMENT_MODE_VALUE);
  }

  /**
   * returns a string representation of this configuration parameter
   * @param paramName
   */
  public String getStringParameterValue(ConfigParameterName paramName){
    return getStringParameterValue(paramName, null);
  }

  /**
   * returns the string representation of this configuration parameter with the specified default value
   * @param paramName
   * @param strDefaultValue
   */
  public String getStringParameterValue(ConfigParameterName paramName,
                                              String strDefaultValue){
    return getValue(paramName, strDefaultValue);
  }


  /**
   * returns an int on the configuration parameter
   * @param paramName
   */
  public int getIntParameterValue(ConfigParameterName paramName){
    return getIntParameterValue(paramName, 0);
  }

  /**
   * returns an int on the configuration parameter
   * @param paramName
   * @param iDefaultValue
   */
  public int getIntParameterValue(ConfigParameterName paramName,
                                  int iDefaultValue){
    // A missing value returns the default silently. An unparsable one such as "12x" logs a warning
    // and also returns the default.
    try{
      String strValue = getValue(paramName);
      if (strValue == null){
          return iDefaultValue;
      }
  
      return Integer.parseInt(strValue);
    }
    catch(Exception oException){
       logWarningMessage(paramName, oException);
      
      //If there was any problem getting/converting an int, assign the default value.
      return iDefaultValue;
    }

  }

  /**
   * returns a long integer configuration parameter
   * @param paramName
   */
  public long getLongParameterValue(ConfigParameterName paramName){
    return getLongParameterValue(paramName, 0L);

  }


  /**
   * returns a long integer on the configuration parameter
   * @param paramName
   * @param lDefaultValue
   */
  public long getLongParameterValue(ConfigParameterName paramName,
                                    long lDefaultValue){
    String strValue = null;
    try{
      strValue = getValue(paramName);
        if (strValue == null){
            return lDefaultValue;
        }
    
        return Long.parseLong(strValue);
    }
    catch(Exception oException){
       logWarningMessage(paramName, oException);
      //If there was any problem getting/converting an long, assign the default value.
      return lDefaultValue;
    }

  }


  /**
   * returns a boolean configuration parameter
   * @param paramName
   */
  public boolean getBoolParameterValue(ConfigParameterName paramName){
    return getBoolParameterValue(paramName, false);
  }


  /**
   * returns a boolean on the configuration parameter
   * @param paramName
   * @param blDefaultValue
   */
  public boolean getBoolParameterValue(ConfigParameterName paramName,
                                    boolean blDefaultValue){

    String strValue = null;
    try{
      strValue = getValue(paramName);
      if (strValue == null){
          return blDefaultValue;
      }
  
      // parseBoolean never throws. Any value other than "true" (ignoring case) gives false, so
      // "yes" yields false even when the default is true.
      return Boolean.parseBoolean(strValue);
    }
    catch(Exception oException){
      logWarningMessage(paramName, oException);
      //If there was any problem getting/converting a boolean, assign the default value.
      return blDefaultValue;
    }

  }

  private void logWarningMessage(ConfigParameterName paramName, 
                                 Exception oException){
    LOG.log(Level.WARNING,
            MessageFormat.format("Exception getting parameter {0}: {1}",
                                 paramName.toString(),
                                 oException.getMessage()
                                 ));
  
  }
  
  private ConfigurationManager m_ConfigManager = null;
  
  /**
   * Returns null when there is no manager yet, as during construction. The fully qualified name is
   * tried first and the base name second, so a qualified entry shadows an unqualified one.
   */
  private String getValue(ConfigParameterName paramKey){
    String strValue = null;
  
    if (m_ConfigManager == null){
      return null;
    }
    //first, we will look to see if the full well-qualified namespace can be used
    strValue = m_ConfigManager.getProperty(paramKey.toString());
    if (strValue == null){
      //If we didn't get the property using the fully qualified name, see if it is
      //persisted under the straight-up paramKey.
      strValue = m_ConfigManager.getProperty(paramKey.getBaseName());
    }
    
    return strValue;
  }

  private String getValue(ConfigParameterName paramKey,  String strDefault){
    String strValue = getValue(paramKey);
    if (strValue == null){
      strValue= strDefault;
    }
    return strValue;
  }

    public static String getDefaultConfigFile(String configType) {
        return ConfigPersistence.getDefaultConfigFile(configType);
    }

  //this should use internal data and does not need to be synched.
  public final static boolean isDevelopmentMode(){
    // Reads only the cached flag, set when the instance is built and refreshed by every load or
    // property change.
    return s_bDevelopmentMode;
  }
  
  
  /**
   * Returns null when the JMX framework classes are absent, the file is not available through it,
   * or any other exception occurs. Callers treat null as "try another source".
   */
  public static InputStream getConfigMBeanInputStream(String configFilePath){
    
    InputStream configStream= null;     

    System.out.println("<<< >>> getConfigMBeanInputStream");

    try {
      
      PortableMBeanFactory mbeanFactory = new PortableMBeanFactory();
      ConfigurationAccess configAccess = mbeanFactory.getConfigurationAccess();
      // The file is read only when the framework reports it available, otherwise the result stays
      // null.
      if (configAccess.isApplicationConfigurationFileAvailable(configFilePath)) {    
          configStream = configAccess.readApplicationConfiguration(configFilePath);

      }    
    } catch (java.lang.ClassNotFoundException cnfExc) {
      LOG.finer("standalone application not using JMXFramework: " + 
                     cnfExc.getMessage());
            
    } catch (java.lang.NoClassDefFoundError ncfError) {
      LOG.finer("standalone application not using JMXFramework: " + 
                     ncfError.getMessage());        
    } catch (Exception exc) {
      LOG.finer("unable to get config stream from JMXFramework: " + 
                     exc.getMessage());
    } finally {
      // any failure leaves the caller to fall back to other config sources
      return configStream;
    }
    
  }

}
