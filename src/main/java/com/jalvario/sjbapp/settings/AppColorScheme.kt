/*
 * The appearance choices: follow the system, or force light or dark.
 */
package com.jalvario.sjbapp.settings

enum class AppColorScheme {
    SYSTEM,
    LIGHT,
    DARK,
}
