/*
 * Single-method callback contract that receives an int mode and one WorkContextMap and returns
 * nothing.
 */
package weblogic.workarea.spi;

import weblogic.workarea.WorkContextMap;

public interface AfterSendRequestListener {
   void requestSent(int mode, WorkContextMap map);
}
