/* Stand-in for TAM's RWLock: the writer's side of a read-write lock. */
package com.tivoli.pd.as.util;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class RWLock {
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /** Waits for exclusive access. */
    public boolean getWriterLock() {
        lock.writeLock().lock();
        return true;
    }

    public void releaseLock() {
        lock.writeLock().unlock();
    }
}
