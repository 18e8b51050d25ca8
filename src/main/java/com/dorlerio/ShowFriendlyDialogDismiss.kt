/*
 * An empty lambda of type () -> Unit, usable as a no-op callback.
 */
package com.dorlerio

val ShowFriendlyDialogDismiss = {}
