/*
 * Holds an observable Compose string state for a button's label.
 */
package com.dorlerio

import androidx.compose.runtime.mutableStateOf

class StateHolder {
    var buttonText = mutableStateOf("block social media now")
}
