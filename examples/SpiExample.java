/*
 * Implements SPI interfaces as lambdas, anonymous classes and nested classes, and calls each once,
 * printing what happened. The only thing shared between steps is the WorkContextMap passed to the
 * work-area listeners. The adjudicator must be initialized before adjudicate for its option to
 * take effect.
 */
import com.bea.common.store.service.config.StoreServicePropertiesConfigurator;
import weblogic.descriptor.DescriptorPreNotifyProcessor;
import weblogic.diagnostics.debug.PartitionContextProvider;
import weblogic.security.spi.AdjudicationProvider;
import weblogic.security.spi.Adjudicator;
import weblogic.security.spi.Result;
import weblogic.security.spi.VirtualUserHandler;
import weblogic.socket.WriteHandler;
import weblogic.workarea.WorkContextMap;
import weblogic.workarea.spi.AfterCopyContextsListener;
import weblogic.workarea.spi.AfterReceiveRequestListener;
import weblogic.workarea.spi.AfterSendRequestListener;
import weblogic.workarea.spi.BeforeSendRequestListener;

import java.util.Arrays;
import java.util.Properties;

/**
 * Implements a few of the SPI interfaces as a provider would, and calls each as the server would.
 */
public class SpiExample {

    /** One class for both send listeners, as their javadoc allows. */
    static class SendTracer implements BeforeSendRequestListener, AfterSendRequestListener {
        public void sendRequest(int mode, WorkContextMap map) {
            System.out.println("before send, mode " + mode);
        }

        public void requestSent(int mode, WorkContextMap map) {
            System.out.println("after send, mode " + mode);
        }
    }

    /** Grants access only when no authorizer's result is a denial. */
    static class ConsensusAdjudicationProvider implements AdjudicationProvider {
        /**
         * Each call returns a fresh Adjudicator, and its requireUnanimous flag stays false until
         * initialize is called.
         */
        public Adjudicator getAdjudicator() {
            return new Adjudicator() {
                private boolean requireUnanimous;

                public void initialize(String[] options) {
                    // Unanimous mode is on only when one option equals unanimous exactly; a null
                    // array would throw here.
                    requireUnanimous = Arrays.asList(options).contains("unanimous");
                }

                public boolean adjudicate(Result[] results) {
                    // In unanimous mode it grants when no result is a Denied, so an empty array
                    // grants too. Otherwise any non-empty array grants, denials included. With
                    // unanimous, (permit, permit) gives true and (permit, Denied) gives false.
                    return requireUnanimous ? Arrays.stream(results).noneMatch(r -> r instanceof Denied) : results.length > 0;
                }
            };
        }
    }

    /**
     * A marker class. Any Result that is not a Denied counts as a permit.
     */
    static class Denied implements Result {
    }

    public static void main(String[] args) throws Exception {
        WorkContextMap map = new WorkContextMap() {
        };
        SendTracer tracer = new SendTracer();
        tracer.sendRequest(1, map);
        tracer.requestSent(1, map);
        AfterReceiveRequestListener received = m -> System.out.println("request received");
        received.requestReceived(map);
        // source == target compares identity. The second map is a new object, so this call prints
        // another.
        AfterCopyContextsListener copied = (mode, source, target) -> System.out.println("contexts copied, mode " + mode + ", into " + (source == target ? "the same" : "another") + " map");
        copied.contextsCopied(2, map, new WorkContextMap() {
        });

        Adjudicator adjudicator = new ConsensusAdjudicationProvider().getAdjudicator();
        adjudicator.initialize(new String[]{"unanimous"});
        System.out.println("adjudicate(permit, permit) = " + adjudicator.adjudicate(new Result[]{new Result() {
        }, new Result() {
        }}));
        System.out.println("adjudicate(permit, deny) = " + adjudicator.adjudicate(new Result[]{new Result() {
        }, new Denied()}));

        // Boolean.getBoolean is true only when the system property virtual.users equals true,
        // ignoring case; an unset property gives false.
        VirtualUserHandler virtualUsers = () -> Boolean.getBoolean("virtual.users");
        System.out.println("virtual users allowed: " + virtualUsers.isVirtualUserAllowed());
        PartitionContextProvider partitions = () -> "DOMAIN";
        System.out.println("current partition: " + partitions.getCurrentPartitionName());

        DescriptorPreNotifyProcessor processor = diff -> System.out.println("descriptor diff prepared: " + (diff != null));
        processor.process(new weblogic.descriptor.DescriptorDiff() {
        });

        WriteHandler handler = new WriteHandler() {
            public void onWritable() {
                System.out.println("socket writable");
            }

            public void onError(Throwable e) {
                System.out.println("socket error: " + e.getMessage());
            }
        };
        handler.onWritable();
        handler.onError(new java.io.IOException("connection reset"));

        // Later putAll calls overwrite earlier keys, so internal beats user and user beats common.
        // Here store.timeout is 30 in common and 60 in user, so the result holds 60.
        StoreServicePropertiesConfigurator configurator = (internal, user, common) -> {
            Properties merged = new Properties();
            merged.putAll(common);
            merged.putAll(user);
            merged.putAll(internal);
            return merged;
        };
        Properties common = new Properties();
        common.setProperty("store.timeout", "30");
        Properties user = new Properties();
        user.setProperty("store.timeout", "60");
        user.setProperty("store.name", "orders");
        // The TreeMap sorts keys, so this prints {store.name=orders, store.timeout=60}.
        System.out.println("store properties: " + new java.util.TreeMap<>(configurator.convertStoreProperties(new Properties(), user, common)));
    }
}
