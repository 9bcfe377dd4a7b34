/*
 * Robolectric tests for MessageList ordering and header upkeep, plus the top-level builders the
 * chat tests share. Rows use view type 0 for outgoing messages, 1 for incoming ones and 2 for day
 * headers, whose value is the start of the day in millis. rows prints a list compactly so whole
 * layouts can be compared as strings.
 */
package com.jalberix.chat

import android.app.Application
import com.jalberix.chat.b.ChatMessage
import com.jalberix.chat.b.MessageDirection
import com.jalberix.chat.b.MessageStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Calendar
import java.util.GregorianCalendar

/**
 * Local time, so the headers' day boundaries follow the machine's time zone; hour 0 is the start
 * of the day.
 */
fun at(day: Int, hour: Int) = GregorianCalendar(2026, Calendar.DECEMBER, day, hour, 0).timeInMillis

fun msg(id: Long, day: Int, hour: Int, status: MessageStatus = MessageStatus.SENT, dir: MessageDirection = MessageDirection.OUTGOING) =
    ChatMessage(id, dir, status, at(day, hour), "m$id")

/**
 * A header's value is the start of its day, the same as at(day, 0).
 */
fun header(day: Int) = ChatItem(2, at(day, 0))

fun item(m: ChatMessage<*>) = ChatItem(if (m.direction == MessageDirection.INCOMING) 1 else 0, m)

// "H12" for a header of Dec 12, the id for a message
fun rows(list: MessageList) = (0 until list.getCount()).joinToString(" ") {
    val v = list.getItem(it).value
    // A header value is a Long of millis, printed as its day of month in local time.
    if (v is ChatMessage<*>) "${v.id}" else "H" + Calendar.getInstance().apply { timeInMillis = v as Long }.get(Calendar.DAY_OF_MONTH)
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MessageListTest {

    @Test
    fun updateMessagesKeepsTimeOrderAndAddsHeaderOnlyForNewDay() {
        val list = MessageList()
        list.setItems(mutableListOf(header(12), item(msg(1, 12, 9)), item(msg(3, 12, 11))))

        val changed = msg(1, 12, 10, MessageStatus.FAILED)
        // The batch mixes an earlier day, a new day, a change to message 1 and a new message on an
        // existing day. Result: day 11 gets a header before 0, 2 at 09:00 goes before 1 now at
        // 10:00, and day 13 gets exactly one header.
        list.updateMessages(listOf(msg(2, 12, 9), msg(4, 13, 8), changed, msg(0, 11, 8)))

        assertEquals("H11 0 H12 2 1 3 H13 4", rows(list))
        // Position 4 is message 1: an update by id replaces the old row instead of adding a second
        // one.
        assertEquals(MessageStatus.FAILED, (list.getItem(4).value as ChatMessage<*>).status)
    }

    @Test
    fun removeMessageDropsHeaderLeftAlone() {
        val list = MessageList()
        list.setItems(mutableListOf(header(12), item(msg(1, 12, 9)), header(13), item(msg(4, 13, 8)), item(msg(5, 13, 9))))

        // Removing day 12's only message also drops its header; removing the last message drops
        // the last header, leaving the list empty.
        list.removeMessage(msg(1, 12, 9))
        list.removeMessage(msg(4, 13, 8))
        assertEquals("H13 5", rows(list))
        list.removeMessage(msg(5, 13, 9))
        assertEquals("", rows(list))
    }

    @Test
    fun prependDropsFirstHeaderOfSameDay() {
        val adapter = ChatAdapter()
        adapter.setMessages(mutableListOf(header(12), item(msg(3, 12, 11))))

        // The prepended page ends with its own day-12 header; as the list already starts with day
        // 12, only one H12 remains.
        adapter.prependMessages(mutableListOf(header(11), item(msg(0, 11, 8)), header(12), item(msg(1, 12, 9))))

        assertEquals("H11 0 H12 1 3", rows(adapter.getMessages()))
    }
}
