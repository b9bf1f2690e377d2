/*
 * Same signature shape as AfterSendRequestListener: an int mode and one WorkContextMap, returning
 * nothing.
 */
package weblogic.workarea.spi;

import weblogic.workarea.WorkContextMap;

public interface BeforeSendRequestListener {
   void sendRequest(int mode, WorkContextMap map);
}
