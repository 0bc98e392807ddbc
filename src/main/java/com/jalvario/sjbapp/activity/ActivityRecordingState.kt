package com.jalvario.sjbapp.activity

/**
 * In-app activity recording state.
 */
enum class ActivityRecordingState {
    /**
     * The recording states, in order: nothing recorded yet, actively recording, paused, and
     * finished.
     */
    IDLE,
    RECORDING,
    PAUSED,
    FINISHED,
}
