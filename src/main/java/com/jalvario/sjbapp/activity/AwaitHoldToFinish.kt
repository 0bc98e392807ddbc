/*
 * Pointer-gesture handler that marks a hold while the pointer is down and runs onFinish only if
 * the press lasts through finishAfterHold's delay.
 */
package com.jalvario.sjbapp.activity

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun AwaitPointerEventScope.awaitHoldToFinish(
    scope: CoroutineScope,
    isHolding: MutableState<Boolean>,
    onFinish: () -> Unit,
) {
    // Passing requireUnconsumed = false makes this react even when a child has already consumed
    // the down event.
    awaitFirstDown(requireUnconsumed = false)
    setHoldToFinishHolding(isHolding, true)
    // Releasing the pointer before the delay ends cancels the pending finish.
    val holdJob = scope.launch {
        finishAfterHold(onFinish)
    }
    waitForUpOrCancellation()
    setHoldToFinishHolding(isHolding, false)
    // If the hold lasted past the delay, onFinish has already run and this cancel has no effect.
    holdJob.cancel()
}
