package weblogic.security.spi;

/**
 * Answers whether role mapping may accept users that have no mapping.
 */
public interface VirtualUserHandler {
	/*
	 * This handler is for determining whether the current deployment allows unmapped user
	 * in role mapping.
	 */
	public boolean isVirtualUserAllowed();
}
