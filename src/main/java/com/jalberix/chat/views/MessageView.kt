/*
 * Built entirely in code: an outer vertical LinearLayout spanning the row width holds a
 * wrap-content bubble with two text views. bind picks the side, the bubble color and the texts
 * from the message. setGroupEdges sets the vertical padding that joins or separates neighbouring
 * rows, and setMessageSelected colors the whole row. A reused view keeps its previous edges and
 * selection until they are set again.
 */
package com.jalberix.chat.views

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.text.format.DateFormat
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.jalberix.chat.R
import com.jalberix.chat.b.ChatMessage
import com.jalberix.chat.b.MessageDirection
import java.util.Date

/**
 * One message: a bubble with the content and, below it, the time (and the status of an outgoing
 * message). Outgoing bubbles sit at the end, incoming ones at the start.
 */
class MessageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val bubble = LinearLayout(context)

    val contentView = TextView(context)

    val infoView = TextView(context)

    var isGroupStart = true
        private set

    var isGroupEnd = true
        private set

    init {
        orientation = VERTICAL
        // The row spans the full width so the gravity set in bind can push the bubble to either
        // side.
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        bubble.orientation = VERTICAL
        bubble.setPadding(dp(10), dp(6), dp(10), dp(6))
        bubble.addView(contentView)
        bubble.addView(infoView)
        addView(bubble, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        // Starts with both edges set, which gives the full 6 dp gaps before any bind.
        setGroupEdges(true, true)
    }

    fun bind(message: ChatMessage<*>) {
        val outgoing = message.direction == MessageDirection.OUTGOING
        // Formats the time with the device's 12 or 24 hour setting.
        val time = DateFormat.getTimeFormat(context).format(Date(message.timestamp))

        gravity = if (outgoing) Gravity.END else Gravity.START
        bubble.setBackgroundColor(ContextCompat.getColor(context,
                if (outgoing) R.color.chat_bubble_outgoing else R.color.chat_bubble_incoming))

        contentView.text = message.content.toString()
        // Outgoing info is the time followed by the status name, such as "09:01 DELIVERED" on a
        // 24-hour device; incoming info shows the time alone.
        infoView.text = if (outgoing) "$time ${message.status}" else time
    }

    /** Messages inside a group sit close together; a gap separates the groups. */
    fun setGroupEdges(start: Boolean, end: Boolean) {
        isGroupStart = start
        isGroupEnd = end
        // Rows inside a group get 1 dp top and bottom, so two of them sit 2 dp apart, while group
        // edges get 6 dp each, 12 dp between two groups. At density 2 that is 4 px against 24 px.
        setPadding(dp(8), if (start) dp(6) else dp(1), dp(8), if (end) dp(6) else dp(1))
    }

    fun setMessageSelected(selected: Boolean) {
        // The activated state is set along with the color, so the selection can be read back from
        // the view.
        isActivated = selected
        setBackgroundColor(if (selected) ContextCompat.getColor(context, R.color.chat_message_selected) else Color.TRANSPARENT)
    }

    /**
     * Truncates toward zero: at density 1.5, dp(6) is 9 px and dp(1) is 1 px; at 0.75, dp(1)
     * becomes 0.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
