package com.jalvario.sjbapp.community

/**
 * Chooses between extending the chain and saving it.
 */
enum class ChainAction { APPEND_LEG, FINISH_AND_SAVE }
