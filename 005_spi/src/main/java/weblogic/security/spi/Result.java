package weblogic.security.spi;

/**
 * One authorizer's result, as judged by an Adjudicator.
 */
public interface Result {
}
