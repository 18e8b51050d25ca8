/*
 * No-op callback that accepts a Boolean and ignores it.
 */
package com.dorlerio

class OnCreateBooleanCallback : (Boolean) -> Unit {
    override fun invoke(boolean: Boolean) {}
}
