/*
 * Contract for a chat screen: callers add, insert, update or remove single messages by value and
 * position, remove or replace whole lists, show suggestions for a query and timestamp, register a
 * ChatEvent listener, and start an ActionMode from a callback.
 */
package com.jalberix.chat

import android.support.v7.view.ActionMode
import com.jalberix.chat.a.ChatEvent
import com.jalberix.chat.a.MessageUpdate
import com.jalberix.chat.b.ChatMessage

interface ChatView {

    fun startActionMode(callback: ActionMode.Callback): ActionMode?

    fun setEventListener(listener: ChatEvent)

    fun addMessage(message: ChatMessage<*>)

    fun insertMessage(message: ChatMessage<*>, position: Int)

    fun updateMessageState(message: ChatMessage<*>, update: MessageUpdate)

    fun showSuggestions(suggestsQuery: String, suggests: List<MessageUpdate>?, timestamp: Long)

    fun setMessages(messages: List<ChatMessage<*>>)

    fun removeMessage(message: ChatMessage<*>, position: Int)

    fun removeMessages(messages: List<ChatMessage<*>>)

    fun updateMessageAt(message: ChatMessage<*>, position: Int)

    fun replaceMessages(messages: List<ChatMessage<*>>)
}
