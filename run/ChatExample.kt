/*
 * Builds a chat list in a bare Robolectric activity and prints the rows the RecyclerView actually
 * creates. Six messages over two days become the item list through the same insertMessage helper
 * the app uses, with a header wherever the start of day changes, and are handed to ChatAdapter.
 * One explicit measure and layout pass creates the child views, whose holders are then read back.
 * Finally selection mode is switched on and one row is toggled to show the selection and the row's
 * activated state.
 */
package com.jalberix.chat

import android.app.Activity
import android.app.Application
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.jalberix.chat.b.ChatMessage
import com.jalberix.chat.b.MessageDirection
import com.jalberix.chat.b.MessageStatus
import com.jalberix.chat.e.DateHeaderHolder
import com.jalberix.chat.e.MessageHolder
import com.jalberix.chat.views.MessageView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Calendar
import java.util.GregorianCalendar

/**
 * Example, run on demand: a ChatAdapter in a RecyclerView shows messages over two days and the
 * rows it lays out are printed.
 * mvn -o -q test -Dtest=ChatExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatExample {

    @Test
    fun showChat() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val recyclerView = RecyclerView(activity)
        val layoutManager = LinearLayoutManager(activity)
        val adapter = ChatAdapter()
        adapter.recyclerView = recyclerView
        adapter.layoutManager = layoutManager
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        activity.setContentView(recyclerView)

        // Builds times in the default time zone, the same one startOfDay works in through
        // Calendar.getInstance.
        fun at(day: Int, hour: Int, minute: Int) = GregorianCalendar(2026, Calendar.DECEMBER, day, hour, minute).timeInMillis
        val out = MessageDirection.OUTGOING
        val inc = MessageDirection.INCOMING
        val messages = listOf(
            ChatMessage(1, out, MessageStatus.DELIVERED, at(12, 9, 0), "Leaving the depot"),
            ChatMessage(2, out, MessageStatus.DELIVERED, at(12, 9, 1), "ETA 11:30"),
            ChatMessage(3, inc, MessageStatus.DELIVERED, at(12, 9, 5), "OK, thanks"),
            ChatMessage(4, out, MessageStatus.DELIVERED, at(13, 8, 0), "Back on the road"),
            ChatMessage(5, out, MessageStatus.FAILED, at(13, 8, 2), "Flat tyre"),
            ChatMessage(6, out, MessageStatus.SENT, at(13, 8, 3), "Fixed it"))

        // What setMessages takes: a date header before the first message of each day.
        val items = mutableListOf<ChatItem<*>>()
        val calendar = Calendar.getInstance()
        // Null before the first message, so the first one always gets a header. Trace: messages 1
        // to 3 share a day and get one header before message 1; message 4 starts a new day and
        // adds a second header, for eight items in all.
        var day: Long? = null
        messages.forEach {
            val start = startOfDay(calendar, it.timestamp)
            // Appending at items.size keeps the list in message order; type 1 marks incoming
            // messages and 0 outgoing, as ChatItem defines.
            items.insertMessage(it, items.size, if (it.direction == inc) 1 else 0, start != day)
            day = start
        }
        adapter.setMessages(items)

        // Without a measure and layout pass a RecyclerView creates no child views and childCount
        // stays 0; the exact specs give it a 1080 by 4000 pixel area.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        recyclerView.layout(0, 0, 1080, 4000)

        println("${recyclerView.childCount} rows laid out:")
        for (i in 0 until recyclerView.childCount) {
            val holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i))
            if (holder is DateHeaderHolder) {
                println("  date header: " + holder.itemView.findViewById<TextView>(R.id.chat_date_text)!!.text)
            } else if (holder is MessageHolder) {
                val view = holder.itemView as MessageView
                // Collects the group edges the row shows; a row with neither prints no group note.
                val edges = listOfNotNull(if (view.isGroupStart) "start" else null, if (view.isGroupEnd) "end" else null)
                println("  ${holder.message!!.direction.name.lowercase()}: ${view.contentView.text} [${view.infoView.text}]" +
                        if (edges.isEmpty()) "" else " group " + edges.joinToString("/"))
            }
        }

        adapter.isSelectionMode = true
        // In the item list, position 2 holds the second message, "ETA 11:30", because the first
        // header takes position 0.
        adapter.toggleSelection(2)
        // isActivated is what MessageView.setMessageSelected sets, so the second value shows
        // whether the selection reached the laid-out view.
        println("selected after toggling row 2: " + adapter.getSelectedMessages().map { it.content } +
                ", row 2 shown selected: " + layoutManager.findViewByPosition(2)!!.isActivated)
    }
}
