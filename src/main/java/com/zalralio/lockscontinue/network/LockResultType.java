/*
 * Outcome kinds that the server reports in a lock result packet.
 */
package com.zalralio.lockscontinue.network;

public enum LockResultType {
    UPDATED,
    PROGRESS,
    MISTAKE,
    SOLVED,
    REJECTED
}
