/*
 * No-op callback that accepts a String and does nothing with it.
 */
package com.dorlerio

class OnCreateStringCallback : (String) -> Unit {
    override fun invoke(string: String) {}
}
