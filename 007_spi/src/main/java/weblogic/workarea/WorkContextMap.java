package weblogic.workarea;

/**
 * The map of work contexts that the workarea listeners are handed.
 */
public interface WorkContextMap {
}
