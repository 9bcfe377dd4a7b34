/*
 * Holds the flat list of chat rows and answers positional questions about it. Rows of type 0 and 1
 * hold a ChatMessage, type 1 being used for INCOMING messages and 0 for the rest, and type 2 is a
 * date header. Grouping compares a message with its nearest message neighbours, skipping any
 * headers between them. updateMessages merges changed messages back in, inserting headers at day
 * changes, and removeMessage drops a header that no longer has messages under it.
 */
package com.jalberix.chat

import com.jalberix.chat.b.ChatMessage
import com.jalberix.chat.b.MessageDirection
import java.util.Calendar
import kotlin.math.abs

// Item types: 0 and 1 are messages, 2 is a date header
class MessageList {

    private var items = mutableListOf<ChatItem<*>>()

    fun removeAt(position: Int) {
        items.removeAt(position)
    }

    fun setItems(items: MutableList<ChatItem<*>>) {
        // Keeps the caller's list object, so the caller and this class share it.
        this.items = items
    }

    fun addItems(position: Int, items: MutableList<ChatItem<*>>) {
        this.items.addAll(position, items)
    }

    fun getItemType(position: Int): Int = items[position].type

    fun getCount(): Int = items.size

    fun getMessageCount(): Int = items.filter { it.type != 2 }.size

    fun getItem(position: Int): ChatItem<*> = items[position]

    fun getFirstMessage(): ChatMessage<*>? = items.firstOrNull { it.type == 0 || it.type == 1 }?.let { it.value as ChatMessage<*> }

    /**
     * A message starts a group when no earlier message exists or the nearest earlier one differs
     * in direction or status; a header between two matching messages does not break the group.
     * Non-message rows always return true.
     */
    fun isGroupStart(position: Int): Boolean {
        val item = items[position].value

        if (item is ChatMessage<*>) {
            val message = findPreviousMessage(position)
            if (message != null) {
                return item.direction != message.direction || item.status != message.status
            }
        }

        return true
    }

    fun isGroupEnd(position: Int): Boolean {
        val item = items[position].value

        if (item is ChatMessage<*>) {
            val message = findNextMessage(position)
            if (message != null) {
                return item.direction != message.direction || item.status != message.status
            }
        }

        return true
    }

    /**
     * Walks backwards to the nearest header; position 0 is returned as is, and a walk that reaches
     * index 0 without meeting a header throws.
     */
    fun getDateHeaderPosition(position: Int): Int {
        var pos = position

        if (pos == 0 || items[pos].type == 2) {
            return pos
        }

        while (pos > 0) {
            pos--

            if (items[pos].type == 2) {
                return pos
            }
        }

        throw IllegalStateException("Cant find date header for position = $position")
    }

    /**
     * Returns the nearest earlier message row, or null at the start of the list or when only
     * headers come before it.
     */
    private fun findPreviousMessage(position: Int): ChatMessage<*>? {
        if (position == 0) {
            return null
        }

        var pos = position
        var message: ChatMessage<*>? = null

        while (pos > 0) {
            pos--

            if (items[pos].type == 1 || items[pos].type == 0) {
                message = items[pos].value as ChatMessage<*>
                break
            }
        }

        return message
    }

    private fun findNextMessage(position: Int): ChatMessage<*>? {
        if (position == items.size - 1) {
            return null
        }

        var pos = position
        var message: ChatMessage<*>? = null

        while (pos < items.size - 1) {
            pos++

            if (items[pos].type == 1 || items[pos].type == 0) {
                message = items[pos].value as ChatMessage<*>
                break
            }
        }

        return message
    }

    fun updateMessages(updates: List<ChatMessage<*>>) {
        // Works on a copy that keeps every header and drops each message equal to one being
        // updated, then writes the result back into the same list object.
        val items = this.items.filter { item ->
            if (item.type == 2) {
                true
            } else {
                updates.none { it == item.value }
            }
        }.toMutableList()

        val calendar = Calendar.getInstance()

        updates.forEach {
            val itemType = if (it.direction == MessageDirection.INCOMING) 1 else 0

            var index = items.indexOfMessage(it)

            if (index < 0) {
                // A negative index is read as an insertion point in binarySearch style: -3 becomes
                // 2.
                index = abs(index) - 1
            }

            // Inserting at the top always asks for a header, since nothing above can head this
            // day.
            if (index == 0) {
                items.insertMessage(it, index, itemType, true)
                return@forEach
            }

            val item = items[index - 1]

            // A header directly above already heads the slot, so no new one is added.
            if (item.type == 2) {
                items.insertMessage(it, index, itemType)
                return@forEach
            }

            val previous = (item.value as ChatMessage<*>).timestamp

            val dayFrom = startOfDay(calendar, previous)
            val dayTo = startOfDay(calendar, it.timestamp)

            // A header is added only when the previous message and this one fall on different
            // calendar days.
            val needHeader = dayDifference(dayFrom, dayTo) != 0L

            items.insertMessage(it, index, itemType, needHeader)
        }

        this.items.clear()
        this.items.addAll(items)
    }

    /**
     * A header is also removed when this message was the only row between it and the next header
     * or the end: [H, m, H, m2] minus m leaves [H, m2].
     */
    fun removeMessage(message: ChatMessage<*>) {
        val index: Int = items.indexOfMessage(message)

        var removeHeader = false

        if (index > 0) {
            if (items[index - 1].type == 2) {
                if (items.size > index + 1 && items[index + 1].type == 2 || items.size == index + 1) {
                    removeHeader = true
                }
            }
        }

        // The message is removed first; its header sits before it, so index - 1 still points at
        // that header.
        items.removeAt(index)

        if (removeHeader) {
            items.removeAt(index - 1)
        }
    }
}
