package com.dorlerio.permissions

/** Stable no-op for home-screen empty callbacks. */
internal object HomeScreenNoopString : (String) -> Unit {
    /**
     * The argument is discarded on purpose.
     */
    override fun invoke(value: String) {}
}
