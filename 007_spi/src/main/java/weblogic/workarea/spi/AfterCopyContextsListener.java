/*
 * Single-method callback contract that receives an int mode and source and target WorkContextMap
 * instances.
 */
package weblogic.workarea.spi;

import weblogic.workarea.WorkContextMap;

public interface AfterCopyContextsListener {
   void contextsCopied(int mode, WorkContextMap source, WorkContextMap target);
}
