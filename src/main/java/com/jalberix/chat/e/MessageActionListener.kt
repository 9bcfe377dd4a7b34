/*
 * Tells MessageHolder whether selection mode is on, which makes long presses act as taps.
 */
package com.jalberix.chat.e

interface MessageActionListener {

    val isSelectionMode: Boolean
}
