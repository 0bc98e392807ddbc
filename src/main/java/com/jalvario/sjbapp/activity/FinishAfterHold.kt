package com.jalvario.sjbapp.activity

import kotlinx.coroutines.delay

// Calls onFinish once the button has been held for 1.2 seconds.
suspend fun finishAfterHold(onFinish: () -> Unit) {
    // If the job is cancelled during this delay, onFinish never runs.
    delay(1_200)
    onFinish()
}
