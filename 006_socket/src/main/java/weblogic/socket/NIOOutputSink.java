package weblogic.socket;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This represents a socket output which supports non-blocking I/O.
 */
public interface NIOOutputSink {

    /**
     * Whether the output sink can currently be written to.
     */

    boolean canWrite();

    /**
     * Handler will be notified when the underlying output sink is ready to be written to. Because the Muxer is not
     * notified when a new handler is installed, this function must return immediately if writes are currently
     * possible.
     */

    void notifyWritePossible(WriteHandler handler);

    /**
     * Queries if a socket is in a blocking or non-blocking state
     * @return true, if the socket is in a blocking state; false otherwise
     */
    public boolean isBlocking();

    /**
     * Configure the socket's mode to be blocking.
     */
    public void configureBlocking() throws InterruptedException;

    /**
     * Like configureBlocking() but will wait for the specified timeout before throwing a TimeoutException.
     *
     * @param timeout the maximum time to wait
     * @param unit    the time unit of the timeout argument
     * @throws InterruptedException if interrupted while waiting
     * @throws TimeoutException     if no opportunity to write can be obtained within the allotted timeout.
     */
    public void configureBlocking(long timeout, TimeUnit unit) throws TimeoutException, InterruptedException;

    /**
     * Configure the mode of this socket to be non-blocking by the muxer.
     *
     * @param sc the muxer socket
     */
    public void configureNonBlocking(MuxableSocket sc);
}
