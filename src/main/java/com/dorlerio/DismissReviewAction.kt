/*
 * Callable object that hides the review by setting showReview to false.
 */
package com.dorlerio

import androidx.compose.runtime.MutableState

class DismissReviewAction(private val showReview: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showReview.value = false
    }
}
