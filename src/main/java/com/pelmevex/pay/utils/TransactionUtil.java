/*
 * Makes work wait on the end of the caller's Spring transaction by registering a
 * TransactionSynchronization for it. One method takes a lock now and frees it once the transaction
 * commits or rolls back. The other runs an action only after a commit.
 */
package com.pelmevex.pay.utils;

import java.util.concurrent.locks.Lock;

import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Work tied to the end of the current transaction. Both must be called inside one.
 */
public class TransactionUtil {

    /**
     * 加锁，到当前事务提交或回滚之后才释放，下一个持锁者就能读到已提交的数据
     */
    public static void lockUntilCompletion(Lock lock) {
        lock.lock();
        // The lock is taken before registering, so from here on it is held across the rest of the
        // caller's transaction.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public void afterCompletion(int status) {
                // afterCompletion runs for commit and for rollback alike, so the lock is released
                // whatever the outcome.
                lock.unlock();
            }
        });
    }

    /**
     * 当前事务提交之后再执行，回滚则不执行
     */
    public static void afterCommit(Runnable action) {
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public void afterCommit() {
                // This runs after the commit, so the action sees committed data, and nothing it
                // does can undo the transaction.
                action.run();
            }
        });
    }
}
