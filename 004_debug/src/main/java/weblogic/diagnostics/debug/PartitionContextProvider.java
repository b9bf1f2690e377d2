/*
 * Declares one method through which an implementation supplies the current partition name.
 */
package weblogic.diagnostics.debug;

public interface PartitionContextProvider {

    public String getCurrentPartitionName();

}
