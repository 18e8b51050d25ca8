package com.dorlerio.permissions

/**
 * Shared action that does nothing, for slots that require a callback.
 */
object HomeScreenNoOpAction : () -> Unit {

    override fun invoke() {}
}
