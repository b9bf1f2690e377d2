/*
 * Declares a remote commit provider that is initialized from common and store properties plus a
 * configurator, registers a listener for one class within a persistence manager factory, and can
 * be shut down.
 */
package com.bea.common.store.service;

import com.bea.common.store.service.config.StoreServicePropertiesConfigurator;

import java.util.Properties;

import javax.jdo.PersistenceManagerFactory;

//@exclude
public interface RemoteCommitProvider {
    public void initialize(Properties commonProps, Properties storeProps,
                           StoreServicePropertiesConfigurator propsConfigurator);

    public void addRemoteCommitListener(PersistenceManagerFactory pmf, Class classToListenTo,
                                        RemoteCommitListener listener);
    
    public void shutdown();
}
