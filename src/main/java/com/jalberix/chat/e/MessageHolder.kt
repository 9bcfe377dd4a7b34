/*
 * Row holder for type 0 and 1 items, wrapping one MessageView. bind records the message and draws
 * it. The click handlers are set once in init and read the message, the listeners and the adapter
 * position only when a click happens, so later setter calls and rebinding take effect without
 * registering the handlers again.
 */
package com.jalberix.chat.e

import android.support.v7.widget.RecyclerView
import com.jalberix.chat.ChatClickListener
import com.jalberix.chat.b.Bindable
import com.jalberix.chat.b.ChatMessage
import com.jalberix.chat.views.MessageView

class MessageHolder(private val view: MessageView) : RecyclerView.ViewHolder(view), Bindable<ChatMessage<*>> {

    /**
     * Null until the first bind; until then the click handlers do nothing.
     */
    var message: ChatMessage<*>? = null
        private set

    private var clickListener: ChatClickListener? = null
    private var actionListener: MessageActionListener? = null

    init {
        view.setOnClickListener {
            // adapterPosition is read at click time, so it reflects moves since binding; it is -1
            // (NO_POSITION) while the item is being removed.
            message?.let { clickListener?.onMessageClick(it, adapterPosition) }
        }
        view.setOnLongClickListener {
            message?.let {
                // In selection mode a long click counts as a click.
                if (actionListener?.isSelectionMode == true) {
                    clickListener?.onMessageClick(it, adapterPosition)
                } else {
                    clickListener?.onMessageLongClick(it, adapterPosition)
                }
            }
            // Returning true consumes the long press, so no click follows it, even when no
            // listener is set.
            true
        }
    }

    override fun bind(value: ChatMessage<*>) {
        message = value
        view.bind(value)
    }

    fun setGroupEdges(start: Boolean, end: Boolean) {
        view.setGroupEdges(start, end)
    }

    fun setClickListener(listener: ChatClickListener?) {
        clickListener = listener
    }

    fun setActionListener(listener: MessageActionListener?) {
        actionListener = listener
    }

    fun setSelected(selected: Boolean) {
        view.setMessageSelected(selected)
    }
}
