package weblogic.security.spi;

/**
 * Base type of the security providers.
 */
public interface SecurityProvider {
}
