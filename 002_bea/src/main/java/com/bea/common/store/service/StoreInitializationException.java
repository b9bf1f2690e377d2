package com.bea.common.store.service;

/**
 * Thrown when a store cannot be initialized, as by StoreServicePropertiesConfigurator.
 */
public class StoreInitializationException extends Exception {
}
