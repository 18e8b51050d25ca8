package com.dorlerio.permissions

/**
 * Shared action that does nothing, for slots that require a callback.
 */
object HomeScreenNoOpAction : () -> Unit {

    override fun invoke() {}
}

/** Stable no-op for home-screen empty callbacks. */
internal object HomeScreenNoopAction : () -> Unit {
    /**
     * Does nothing, so a button wired to it has no effect when tapped.
     */
    override fun invoke() {}
}
