package weblogic.security.spi;

/**
 * Adjudication providers provide policies for interpreting final results of other authorizers that this
 * instance has access to.
 */
@Deprecated
public interface AdjudicationProvider extends SecurityProvider {

	/**
	 * Returns the Adjudicator.
	 */
	public Adjudicator getAdjudicator();

}
