/*
 * A single shared Boolean callback that ignores its argument and does nothing.
 */
package com.dorlerio.permissions

object HomeScreenNoOpBooleanHandler : (Boolean) -> Unit {

    override fun invoke(value: Boolean) {}
}
