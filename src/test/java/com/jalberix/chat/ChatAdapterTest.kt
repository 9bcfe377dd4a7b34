/*
 * Robolectric tests for ChatAdapter inside a real RecyclerView. show fills the adapter with two
 * days of headers and messages, then measures and lays out the view at 1000×5000 px so every row
 * has a bound view. One test reads the laid-out rows to check headers and group edges; the other
 * turns selection mode on, toggles rows, and turns it off again.
 */
package com.jalberix.chat

import android.app.Activity
import android.app.Application
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View.MeasureSpec
import com.jalberix.chat.b.MessageDirection.INCOMING
import com.jalberix.chat.b.MessageStatus.FAILED
import com.jalberix.chat.views.MessageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatAdapterTest {

    /**
     * Kept as fields so selection results can be compared against these exact messages.
     */
    private val adapter = ChatAdapter()
    private val m1 = msg(1, 12, 9)
    private val m4 = msg(4, 13, 8, FAILED)

    private fun show(): RecyclerView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val rv = RecyclerView(activity)
        // The adapter holds the view and its layout manager; view() below finds rows through
        // adapter.layoutManager.
        adapter.recyclerView = rv
        adapter.layoutManager = LinearLayoutManager(activity)
        rv.layoutManager = adapter.layoutManager
        rv.adapter = adapter
        activity.setContentView(rv)
        adapter.setMessages(mutableListOf(header(12), item(m1), item(msg(2, 12, 10)), item(msg(3, 12, 11, dir = INCOMING)),
            header(13), item(m4), item(msg(5, 13, 9, FAILED))))
        // An explicit measure and layout binds the rows without waiting for a frame; 5000 px of
        // height leaves room for all seven.
        rv.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(5000, MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1000, 5000)
        return rv
    }

    /**
     * Only for message rows: a header position fails the cast.
     */
    private fun view(position: Int) = adapter.layoutManager.findViewByPosition(position) as MessageView

    @Test
    fun showsHeadersAndGroupEdges() {
        val rv = show()

        val laidOut = (0 until rv.childCount).joinToString(" ") {
            val v = rv.getChildAt(it)
            if (v is MessageView) (if (v.isGroupStart) "s" else "") + (if (v.isGroupEnd) "e" else "") + v.contentView.text else "H"
        }
        // Headers print "H", messages their s/e edge flags and text. m3, the incoming one between
        // outgoing rows, is both start and end, while m1–m2 and m4–m5 form two-row groups.
        assertEquals("H sm1 em2 sem3 H sm4 em5", laidOut)
    }

    @Test
    fun selection() {
        show()
        adapter.isSelectionMode = true

        // Position 1 is m1 (0 is the day-12 header); position 5 is m4, after the day-13 header at
        // 4.
        adapter.toggleSelection(1)
        assertTrue(view(1).isActivated)
        // The expectations tie canClearSelection to what is selected: false with only the sent m1,
        // true with only the failed m4.
        assertFalse(adapter.canClearSelection())
        adapter.toggleSelection(1)
        assertFalse(view(1).isActivated)

        adapter.toggleSelection(5)
        // Captured with only m4 selected, this list still equals [m4] after m1 is added, so
        // getSelectedMessages returns a snapshot, not a live view.
        val selected = adapter.getSelectedMessages()
        assertTrue(adapter.canClearSelection())
        adapter.toggleSelection(1)
        assertEquals(listOf(m4), selected)
        assertEquals(setOf(m1, m4), adapter.getSelectedMessages().toSet())

        // Leaving selection mode must both clear the selection and remove the highlight from the
        // rows.
        adapter.isSelectionMode = false
        assertFalse(view(1).isActivated || view(5).isActivated)
        assertEquals(0, adapter.getSelectedMessages().size)
    }
}
