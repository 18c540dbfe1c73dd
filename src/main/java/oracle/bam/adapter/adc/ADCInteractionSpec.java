/*
 * Carries the parameters for one interaction: the target data object name, an operation type, a
 * key string and a batching flag that defaults to on. validate checks the name and the operation
 * type before use.
 */
package oracle.bam.adapter.adc;

import javax.resource.ResourceException;
import javax.resource.cci.InteractionSpec;

public class ADCInteractionSpec implements InteractionSpec {
	
	private static final long serialVersionUID = 1L;
    private String m_strOperationType;
    private String m_strDataObjectName;
    /**
     * Kept as one string, exactly as passed to setKeys. Nothing here splits or checks it, and
     * validate ignores it.
     */
    private String m_strKeysCSV;
    private boolean bBatch = true;
    
    public ADCInteractionSpec() {
    }
 
    public boolean isInBatch() {
		return this.bBatch;
	}

	public void setInBatch(boolean enableBatching) {
		this.bBatch = enableBatching;
	}
	
	public String getDataObjectName() {
        return m_strDataObjectName;
    }

    public void setDataObjectName(String dataObjectName) {
        m_strDataObjectName = dataObjectName;
    }

    public String getOperationType() {
        return m_strOperationType;
    }

    public void setOperationType(String operationType) {
        this.m_strOperationType = operationType;
    }
    
    public String getKeys() {
        return m_strKeysCSV;
    }

    public void setKeys(String strKeys) {
        this.m_strKeysCSV = strKeys;
    }

	public void validate() throws ResourceException {
          System.out.println("in ADCInterationSpec -> validate()");
      // Null and empty names are rejected. A name made only of spaces passes, because nothing is
      // trimmed.
      if (m_strDataObjectName == null || m_strDataObjectName.equals(""))
          throw new ResourceException("Invalid data object name in the interaction spec.");

      // Null is tested first because validOperationType calls equalsIgnoreCase on its argument and
      // would throw NullPointerException.
      if (m_strOperationType == null || m_strOperationType.equals("") || !validOperationType(m_strOperationType))
          throw new ResourceException("Invalid operation type in the interaction spec.");
  }
	
    /**
     * Accepts only insert, update, upsert or delete, in any letter case. "UPSERT" passes, but "
     * insert" with a leading space fails.
     */
    public boolean validOperationType(String strOperationType) {
        System.out.println("in ADCInterationSpec -> validOperationType()");
        if (!(  strOperationType.equalsIgnoreCase("insert") || strOperationType.equalsIgnoreCase("update") || 
                strOperationType.equalsIgnoreCase("upsert") || strOperationType.equalsIgnoreCase("delete")))  
        {
            return false;
        } 
        
        return true;
    }

	
}
