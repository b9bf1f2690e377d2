/*
 * Single-method callback contract that receives one WorkContextMap and no mode argument.
 */
package weblogic.workarea.spi;

import weblogic.workarea.WorkContextMap;

public interface AfterReceiveRequestListener {
   void requestReceived(WorkContextMap map);
}
