package com.bea.common.store.service;

/**
 * Listens for remote commits; registered through RemoteCommitProvider.addRemoteCommitListener.
 */
public interface RemoteCommitListener {
}
