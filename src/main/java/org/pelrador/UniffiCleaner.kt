package org.pelrador

/**
 * @suppress
 * Registers clean-up tasks for objects and hands back a [Cleanable] that runs them.
 */
public interface UniffiCleaner {
    /**
     * Calling clean runs the task passed to register.
     */
    public interface Cleanable {
        public fun clean()
    }

    /**
     * cleanUpTask must not capture value, or value never becomes unreachable.
     */
    public fun register(value: Any, cleanUpTask: Runnable): Cleanable

    public companion object
}
