package com.dorlerio.permissions

/** Stable no-op for home-screen empty callbacks. */
internal object HomeScreenNoopAction : () -> Unit {
    /**
     * Does nothing, so a button wired to it has no effect when tapped.
     */
    override fun invoke() {}
}
