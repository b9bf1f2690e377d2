package weblogic.descriptor;

/**
 * Interface to prepare for direct notifications on a Descriptor
 *
 */
public interface DescriptorPreNotifyProcessor {
  /**
   * Allow a DescriptorPreNotifyProcessor to parse a DescriptorDiff before
   * notifications are dispatched with this DescriptorDiff
   *
   * @param  diff DescriptorDiff with changes to be notified
   *
   */
  void process(DescriptorDiff diff) throws Exception;
}
