/*
 * Does nothing with the Boolean it receives; serves as a switch callback.
 */
package com.dorlerio.permissions

internal object HomeScreenNoopSwitch : (Boolean) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") isBlocked: Boolean) {}
}
