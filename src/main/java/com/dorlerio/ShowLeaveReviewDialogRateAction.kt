/*
 * Builds a lambda that clears the activity's review flag, then launches the in-app review.
 */
package com.dorlerio

internal fun showLeaveReviewDialogRateAction(
    activity: MainActivity
): () -> Unit = {
    activity.setShouldTryToReviewFalse()
    activity.launchInAppReview()
}
