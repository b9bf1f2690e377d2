package weblogic.security.spi;

/**
 * Thrown when the JDBC Connection Service cannot be had.
 */
public class JDBCConnectionServiceException extends Exception {
}
