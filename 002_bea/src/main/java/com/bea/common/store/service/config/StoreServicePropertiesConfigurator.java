/*
 * Declares a single conversion that builds store properties from internal, user-supplied and
 * common properties, and may fail with a store initialization exception.
 */
package com.bea.common.store.service.config;

import com.bea.common.store.service.StoreInitializationException;

import java.util.Properties;

//@exclude
public interface StoreServicePropertiesConfigurator {
    public Properties convertStoreProperties(Properties internalProps, Properties userStoreProps,
                                             Properties commonProps)
            throws StoreInitializationException;
}
