/*
 * Resolves the password credential for a connection from the container-supplied Subject through
 * CredentialMappingInfo. The ConnectionRequestInfo argument is never read.
 */
package oracle.bam.adapter.adc.security;

import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

public class ContainerCredential {
    public static PasswordCredential getContainerCredential(ManagedConnectionFactory mcf,
                                                            Subject subject,
                                                            ConnectionRequestInfo info) throws SecurityException {
        PasswordCredential containerCred = null;
        // Only a non-null Subject with a mapped credential returns normally; a null Subject falls
        // through to the final throw even when info is set.
        if (subject != null) {
            containerCred = CredentialMappingInfo.getCredential(subject, mcf);
            if (containerCred != null) {
                return containerCred;
            } else {
                throw new SecurityException("No Passwdord Credentials found");
            }

        }
        System.out.println("in ContainerCredential --> getContatinerCredential" +
                           mcf.getClass().toString());
        throw new SecurityException("No Subject or ConnectionRequestInfo set, " +
                                    "could not get credentials");
    }
}
