/*
 * Acts as a configuration source that supplies no property values; initialize only reads system
 * properties to decide whether this is a MAS instance, recording the result in a flag and creating
 * an empty parameter map when it is.
 */
package oracle.bam.adapter.common.configuration;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigRDS
	implements ConfigurationSource
{
	private static final Logger LOG = Logger.getLogger(ConfigRDS.class.getName());
	private HashMap<String,String> m_oParametersMap = null;
	private boolean isMASInstance = false;
	
	@Override
	public String getProperty(String strKey) throws Exception
	{
		// Returns null for every key whatever initialize decided; the parameter map is not read
		// here.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initialize(Object initStuff)
	{
		LOG.log(Level.FINER, "initializing ConfigRDS");
		try
        {
		  String canonicalPath = System.getProperty("oracle.canonical.path");
		  String oracleInstance = System.getProperty("oracle.instance");
		  LOG.log(Level.INFO, "Canonical Path:" + canonicalPath);
		  LOG.log(Level.INFO, "OracleInstance:" + oracleInstance);

	      // Only the canonical path decides this; oracle.instance is logged but not tested, and
	      // returning early leaves the map null.
	      if(null == canonicalPath)
	      {
    		LOG.log(Level.FINER, "This is not a MAS instance.");
	        isMASInstance = false;
	        return;
	      }
		  
	      LOG.log(Level.INFO, "This is a MAS instance.");
		  m_oParametersMap = new HashMap<String,String>();
		  isMASInstance = true;
		  
        }
        catch(Exception e)
        {
        	// Any exception, such as a SecurityException from System.getProperty, leaves the
        	// instance flagged as not MAS.
        	LOG.log(Level.FINER, "This is a standalone deployment.");
        	isMASInstance = false;
        }
	}

}
