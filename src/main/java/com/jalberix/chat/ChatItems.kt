/*
 * Helpers for the flat chat item list, where date headers (type 2, holding a day start) sit
 * between messages. startOfDay gives the local midnight that headers store. insertMessage adds a
 * message, with an optional header in front, and indexOfMessage finds a message or the place it
 * would go.
 */
package com.jalberix.chat

import com.jalberix.chat.b.ChatMessage
import java.util.Calendar
import kotlin.math.roundToLong

private const val DAY_MS = 24 * 60 * 60 * 1000L

/**
 * Reuses and changes the given calendar, so it works in that calendar's time zone; a 09:05 time
 * becomes 00:00 of the same day.
 */
fun startOfDay(calendar: Calendar, time: Long): Long {
    calendar.timeInMillis = time
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    return calendar.timeInMillis
}

// Rounded, so a day of 23 or 25 hours (daylight saving) still counts as one.
fun dayDifference(dayFrom: Long, dayTo: Long): Long = ((dayTo - dayFrom).toDouble() / DAY_MS).roundToLong()

/**
 * Index of the equal message, else -(insertion point) - 1. The list is in ascending order: a date
 * header counts by its day, a message by its timestamp.
 */
fun MutableList<ChatItem<*>>.indexOfMessage(message: ChatMessage<*>): Int {
    // First pass: ChatMessage equality is by id, so an updated copy finds the old entry; headers
    // are skipped.
    val index = indexOfFirst { it.type != 2 && it.value == message }
    if (index >= 0) {
        return index
    }

    // Second pass: finds the first item strictly later than the message. A message with the same
    // timestamp as an existing one lands after it, and one exactly at midnight lands after that
    // day's header.
    val point = indexOfFirst {
        val time = if (it.type == 2) it.value as Long else (it.value as ChatMessage<*>).timestamp
        time > message.timestamp
    }

    // Same encoding as binarySearch: with [header, 09:00, 09:05], a 09:01 message gives point 2
    // and returns -3; when nothing is later, the result is -(size) - 1.
    return -(if (point < 0) size else point) - 1
}

fun MutableList<ChatItem<*>>.insertMessage(message: ChatMessage<*>, index: Int, itemType: Int, needHeader: Boolean = false) {
    var position = index

    if (needHeader) {
        // The header takes the given index and the message goes right after it.
        add(position++, ChatItem(2, startOfDay(Calendar.getInstance(), message.timestamp)))
    }

    add(position, ChatItem(itemType, message))
}

/** The day of the newest date header, null when the list has none. */
fun MutableList<ChatItem<*>>.timestampOf(): Long? = filter { it.type == 2 }.maxOfOrNull { it.value as Long }
