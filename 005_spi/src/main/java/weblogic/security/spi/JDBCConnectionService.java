package weblogic.security.spi;

/**
 * Returned by SecurityServicesJDBC.
 */
public interface JDBCConnectionService {
}
