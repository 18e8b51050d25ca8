/*
 * A single shared String callback that ignores its argument and does nothing.
 */
package com.dorlerio.permissions

object HomeScreenNoOpStringHandler : (String) -> Unit {

    override fun invoke(value: String) {}
}
