/*
 * Receives taps and long presses on message rows, together with the message and its adapter
 * position.
 */
package com.jalberix.chat

import com.jalberix.chat.b.ChatMessage

interface ChatClickListener {

    fun onMessageClick(message: ChatMessage<*>, position: Int)

    fun onMessageLongClick(message: ChatMessage<*>, position: Int)
}
