/*
 * Wraps onDismiss in a lambda that calls it when invoked.
 */
package com.dorlerio

internal fun showLeaveReviewDialogDismissAction(
    onDismiss: () -> Unit
): () -> Unit = {
    onDismiss()
}
