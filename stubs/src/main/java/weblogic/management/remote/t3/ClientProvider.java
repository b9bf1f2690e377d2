// Stands in for WebLogic's t3 JMX client, which Maven Central does not serve: the provider that
// JMXConnectorFactory finds for protocol "t3" under the package "weblogic.management.remote".
// It reaches the same address over the JDK's RMI connector instead.
package weblogic.management.remote.t3;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnector;
import javax.naming.Context;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ClientProvider implements JMXConnectorProvider {

    /**
     * service:jmx:t3://host:port/jndi/name becomes service:jmx:rmi:///jndi/rmi://host:port/name,
     * and the JNDI principal and credentials become the connector's credentials.
     */
    @Override
    public JMXConnector newJMXConnector(JMXServiceURL serviceURL, Map<String, ?> environment) throws IOException {
        String name = serviceURL.getURLPath().replaceFirst("^/jndi/", "");
        JMXServiceURL rmiURL = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + serviceURL.getHost() + ":" + serviceURL.getPort() + "/" + name);
        // Only the principal and credentials are carried over, so other environment entries that
        // WebLogic's client honours, such as request timeouts, have no effect here.
        Map<String, Object> env = new HashMap<>();
        env.put(JMXConnector.CREDENTIALS, new String[]{
                String.valueOf(environment.get(Context.SECURITY_PRINCIPAL)),
                String.valueOf(environment.get(Context.SECURITY_CREDENTIALS))});
        return new RMIConnector(rmiURL, env);
    }
}
