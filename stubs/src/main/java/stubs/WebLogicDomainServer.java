// Stands in for a WebLogic domain's administration server, as far as WebLogicServer reads it over
// JMX: an RMI registry and a JMX RMI connector server at
// /jndi/weblogic.management.mbeanservers.domainruntime over this JVM's platform MBeanServer, whose
// java.lang MXBeans are real, with the com.bea MBeans that a domain file describes.
//
//   java -cp "stubs/target/classes:001_plugins/target/lib/*" stubs.WebLogicDomainServer <domain.json> <port> [address]
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class WebLogicDomainServer {

    public static void main(String[] args) throws Exception {
        String address = args.length > 2 ? args[2] : "127.0.0.1";
        start(Path.of(args[0]), Integer.parseInt(args[1]), address);
        System.out.println("WebLogic domain stand-in listening on " + address + ":" + args[1]);
        Thread.currentThread().join();
    }

    /**
     * The domain file holds "username", "password" and "mbeans": object name to attributes.
     */
    public static JMXConnectorServer start(Path domainFile, int port, String address) throws Exception {
        JSONObject domain = new JSONObject(Files.readString(domainFile));
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        JSONObject mbeans = domain.getJSONObject("mbeans");
        for (String name : mbeans.keySet()) {
            ObjectName objectName = new ObjectName(name);
            if (server.isRegistered(objectName)) {
                server.unregisterMBean(objectName);
            }
            server.registerMBean(new DomainBean(objectName, mbeans.getJSONObject(name)), objectName);
        }
        String username = domain.getString("username");
        String password = domain.getString("password");
        JMXAuthenticator authenticator = credentials -> {
            String[] pair = credentials instanceof String[] ? (String[]) credentials : new String[0];
            if (pair.length != 2 || !username.equals(pair[0]) || !password.equals(pair[1])) {
                throw new SecurityException("Authentication failed for user " + (pair.length > 0 ? pair[0] : null));
            }
            return new Subject(true, Collections.singleton(new JMXPrincipal(username)), Collections.emptySet(), Collections.emptySet());
        };
        System.setProperty("java.rmi.server.hostname", address);
        LocateRegistry.createRegistry(port);
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + address + ":" + port + "/weblogic.management.mbeanservers.domainruntime");
        Map<String, Object> env = new HashMap<>();
        env.put(JMXConnectorServer.AUTHENTICATOR, authenticator);
        JMXConnectorServer connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, env, server);
        connectorServer.start();
        return connectorServer;
    }

    /**
     * One com.bea MBean. Name and Type default to the object name's keys. A string that names a
     * com.bea MBean is an ObjectName, a list an ObjectName[], a whole number a Long.
     */
    static class DomainBean implements DynamicMBean {
        private final Map<String, Object> attributes = new HashMap<>();

        DomainBean(ObjectName name, JSONObject values) throws Exception {
            attributes.put("Name", name.getKeyProperty("Name"));
            attributes.put("Type", name.getKeyProperty("Type"));
            for (String key : values.keySet()) {
                attributes.put(key, convert(values.get(key)));
            }
        }

        private static Object convert(Object value) throws Exception {
            if (value instanceof String && ((String) value).startsWith("com.bea:")) {
                return new ObjectName((String) value);
            }
            if (value instanceof JSONArray) {
                JSONArray list = (JSONArray) value;
                ObjectName[] names = new ObjectName[list.length()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = new ObjectName(list.getString(i));
                }
                return names;
            }
            if (value instanceof Integer || value instanceof Long) {
                return ((Number) value).longValue();
            }
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            return value == JSONObject.NULL ? null : value;
        }

        @Override
        public Object getAttribute(String attribute) throws AttributeNotFoundException {
            if (!attributes.containsKey(attribute)) {
                throw new AttributeNotFoundException(attribute);
            }
            return attributes.get(attribute);
        }

        @Override
        public AttributeList getAttributes(String[] names) {
            AttributeList list = new AttributeList();
            for (String name : names) {
                if (attributes.containsKey(name)) {
                    list.add(new Attribute(name, attributes.get(name)));
                }
            }
            return list;
        }

        @Override
        public void setAttribute(Attribute attribute) {
            throw new UnsupportedOperationException("read-only");
        }

        @Override
        public AttributeList setAttributes(AttributeList attributes) {
            throw new UnsupportedOperationException("read-only");
        }

        @Override
        public Object invoke(String actionName, Object[] params, String[] signature) {
            // Every operation fails here, whereas WebLogic's runtime MBeans expose operations such
            // as server lifecycle actions.
            throw new UnsupportedOperationException(actionName);
        }

        @Override
        public MBeanInfo getMBeanInfo() {
            MBeanAttributeInfo[] infos = attributes.entrySet().stream()
                    .map(e -> new MBeanAttributeInfo(e.getKey(), e.getValue() == null ? Object.class.getName() : e.getValue().getClass().getName(), e.getKey(), true, false, false))
                    .toArray(MBeanAttributeInfo[]::new);
            return new MBeanInfo(getClass().getName(), "WebLogic domain MBean stand-in", infos, null, null, null);
        }
    }
}
