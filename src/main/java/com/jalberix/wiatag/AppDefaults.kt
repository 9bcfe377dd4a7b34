/*
 * Holds app-wide default values in one place, read through the constant.
 */
package com.jalberix.wiatag

object AppDefaults {
    /** The work mode used until a link or the settings choose another: 2, the smart one. */
    const val MODE = 2
}
