/*
 * Names the kind of move a LockAction carries.
 */
package com.zalralio.lockscontinue.lock.puzzle;

public enum LockActionType {
    PIN_LIFT,
    PIN_SET,
    PIPE_ROTATE,
    ROTARY_ATTEMPT,
    MEMORY_PAIR
}
