/*
 * Loads configuration into a file-backed persistence store and looks up properties across an
 * ordered list of sources. The constructor registers the persistence store ahead of the credential
 * store, so a lookup returns a persisted value when one exists and asks the credential store only
 * when it returns null. Loads, adds and sets all go to the persistence store alone.
 */
package oracle.bam.adapter.common.configuration;

import java.io.File;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigurationManager {

    private static Logger LOG = Logger.getLogger(ConfigurationManager.class.getName());
    private ConfigPersistence  m_configPersist = null;
    private ConfigRDS          m_configRDS = null;
    private ConfigCredentialStore m_configCredStore;
    private Vector<ConfigurationSource> v_ConfigSources;
    
    public ConfigurationManager() {
      
      m_configPersist = new ConfigPersistence();
      m_configCredStore = new ConfigCredentialStore();
      v_ConfigSources = new Vector<ConfigurationSource>();
      // The order of adding decides lookup priority in getProperty, so a persisted value hides a
      // credential-store value of the same name.
      v_ConfigSources.add(m_configPersist);
      v_ConfigSources.add(m_configCredStore);
      
    }
    
    public void loadConfiguration(Object config) throws Exception {
      
        System.out.println("<<< >>> loadConfiguration in ConfigurationManager");
      
        // A String is taken as a file path and an InputStream is read directly; any other type,
        // null included, throws.
        if (config instanceof String) {
            m_configPersist.loadConfiguration(new File((String) config));
        } else if (config instanceof InputStream) {
            m_configPersist.loadConfiguration((InputStream) config);
        } else {
            throw new Exception("loadConfiguration: invalid config object");
        }
    }
    
    public void initialize(Object initStuff) {

    }
    
    public String addConfigProperty(String strParameterName, String strValue) {
    
      return m_configPersist.addProperty(strParameterName, strValue);
    }
    
    public Object setConfigProperty(String strParameterName, Object value) {
    
      return m_configPersist.put(strParameterName, value);
    }
      
    /**
     * Generic low-level routine to extract a specific property from the configuration data 
     * stores.  The stores are queried in order and the first non-null value is returned.
     *
     * @param propertyName the name of the property to fetch
     * @return the property value, or null if not found or on error
     */
  public String getProperty(String propertyName) {

    try {

      ConfigurationSource source = null;
      Iterator<ConfigurationSource> vectIter = v_ConfigSources.iterator();
      String prop = null;
      
      // Stops at the first non-null value. An exception from any source ends the whole search and
      // returns null, even if a later source held the value.
      while (vectIter.hasNext() && prop == null) {
        source = vectIter.next();
        prop = source.getProperty(propertyName);
      }

      return prop;

    } catch (Exception e) {

      LOG.log(Level.FINE,"Exception caught while getting property: " + e.getMessage()); 
      return null;
    }
  }

}
