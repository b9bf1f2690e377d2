package weblogic.descriptor;

/**
 * The changes to a Descriptor that are to be notified.
 */
public interface DescriptorDiff {
}
