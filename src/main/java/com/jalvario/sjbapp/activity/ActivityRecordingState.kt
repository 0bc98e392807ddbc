package com.jalvario.sjbapp.activity

/**
 * In-app activity recording state. The recording states, in order: nothing recorded yet, actively
 * recording, paused, and finished.
 */
enum class ActivityRecordingState {
    IDLE,
    RECORDING,
    PAUSED,
    FINISHED,
}
