package weblogic.socket;

/**
 * A socket that the muxer can serve; see NIOOutputSink.configureNonBlocking.
 */
public interface MuxableSocket {
}
