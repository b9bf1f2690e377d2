package weblogic.socket;

/**
 * Callback used with the socket muxer to support non-blocking I/O
 */
public interface WriteHandler {

    /**
     * called when the underlying write buffer has changed state from notWritable to writable and the
     * caller registered an interest in the notification.
     */
    public void onWritable() throws Exception;

    /**
     *  Called if an error is signaled by the underlying channel while the notifyWritePossible is in effect.
     */
    public void onError(Throwable e);
}
