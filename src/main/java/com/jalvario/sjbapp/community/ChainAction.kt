package com.jalvario.sjbapp.community

/**
 * Visible only in this file; chooses between extending the chain and saving it.
 */
private enum class ChainAction { APPEND_LEG, FINISH_AND_SAVE }
