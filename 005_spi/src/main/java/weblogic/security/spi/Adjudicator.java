package weblogic.security.spi;

/**
 * Interface Adjudicator specifies the APIs that
 * needs to be implemented by the Adjudicator component of
 * the SecurityService.
 */
@Deprecated
public interface Adjudicator {
	/**
	 * Initialize this Adjudicator with given options.
	 *
	 * @param options the options to be used when initializing
	 */
	public void initialize(String[] options);

	/** Determine if access should be granted based on <code>results</code>. */
	public boolean adjudicate(Result[] results);

}
