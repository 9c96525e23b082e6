/*
 * Declares a single-method callback that accepts a LockAction, so any lambda or method reference
 * can implement it.
 */
package com.zalralio.lockscontinue.client.game;

import com.zalralio.lockscontinue.lock.puzzle.LockAction;

@FunctionalInterface
public interface LockActionSender {
    void send(LockAction action);
}
