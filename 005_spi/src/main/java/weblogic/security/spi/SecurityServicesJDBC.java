package weblogic.security.spi;

/**
 * 
 * Interface SecurityServicesJDBC provides access to the
 * JDBCConnectionService.
 *
 */
public interface SecurityServicesJDBC {

	/**
	 * Returns the JDBC Connection Service.
	 */
	public JDBCConnectionService getJDBCConnectionService()
		throws JDBCConnectionServiceException;

}
