/*
 * Adapts a MessageList to a RecyclerView that shows message rows and date-header rows, and keeps a
 * multi-selection of messages. Holders come from ChatViewHolderFactory, and every MessageHolder is
 * also kept in holders so that leaving selection mode can clear highlights directly. Binding
 * passes each item's raw value to the Bindable holder, then applies group edges, listeners and
 * selection state taken from the list. Selection state is the selectedMessages set plus
 * selectedCount, which counts only selected messages whose status is not FAILED.
 */
package com.jalberix.chat

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.jalberix.chat.b.Bindable
import com.jalberix.chat.b.ChatMessage
import com.jalberix.chat.b.MessageStatus
import com.jalberix.chat.d.SelectionHelper
import com.jalberix.chat.e.DateHeaderHolder
import com.jalberix.chat.e.MessageActionListener
import com.jalberix.chat.e.MessageHolder
import com.jalberix.chat.views.MessageView

class ChatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), SelectionHelper.SelectionListener, MessageActionListener {

    private var listener: ChatClickListener? = null

    private val messages = MessageList()
    private val selectedMessages = HashSet<ChatMessage<*>>()
    private val holders = mutableListOf<MessageHolder>()

    lateinit var recyclerView: RecyclerView

    lateinit var layoutManager: LinearLayoutManager

    private var selectedCount = 0

    /**
     * Turning the mode off unhighlights the tracked holders that show a selected message, then
     * empties the set and resets the count; turning it on changes nothing else.
     */
    override var isSelectionMode: Boolean = false
        set(value) {
            field = value

            if (!value) {
                holders.filter { selectedMessages.contains(it.message) }.forEach { it.setSelected(false) }
                selectedMessages.clear()
                selectedCount = 0
            }
        }

    fun setListener(listener: ChatClickListener?) {
        this.listener = listener
    }

    /**
     * MessageList stores this list object itself rather than a copy, so later changes the caller
     * makes to it reach the adapter without any notify call.
     */
    fun setMessages(messages: MutableList<ChatItem<*>>) {
        this.messages.setItems(messages)
        notifyDataSetChanged()
    }

    /**
     * When rows already exist, the first current row is read as a Long, which is the date header's
     * value, and compared with the incoming page's timestampOf; on a match that header is removed
     * so the same day is not headed twice. An empty page is ignored.
     */
    fun prependMessages(messages: MutableList<ChatItem<*>>) {
        if (messages.isNotEmpty()) {
            if (this.messages.getCount() > 0) {
                val time = messages.timestampOf()

                if (time == (this.messages.getItem(0).value as Long)) {
                    this.messages.removeAt(0)
                }
            }

            this.messages.addItems(0, messages)
            notifyDataSetChanged()
        }
    }

    override fun getItemViewType(position: Int): Int = messages.getItemType(position)

    override fun getItemCount(): Int = messages.getCount()

    fun getMessages(): MessageList = messages

    /**
     * FAILED messages join or leave the set but never change the count: selecting one sent and one
     * failed message gives a set of 2 and a count of 1. Only the view currently laid out at this
     * position is redrawn.
     */
    fun toggleSelection(position: Int) {
        val message = messages.getItem(position).value as ChatMessage<*>

        if (selectedMessages.contains(message)) {
            selectedMessages.remove(message)

            if (message.status != MessageStatus.FAILED) {
                selectedCount--
            }
        } else {
            selectedMessages.add(message)

            if (message.status != MessageStatus.FAILED) {
                selectedCount++
            }
        }

        val view = layoutManager.findViewByPosition(position) as MessageView
        view.setMessageSelected(selectedMessages.contains(messages.getItem(position).value as ChatMessage<*>))
    }

    /**
     * True only when every selected message is FAILED, for example a single failed message gives
     * count 0 with a non-empty set; an empty selection gives false.
     */
    fun canClearSelection(): Boolean = selectedCount == 0 && selectedMessages.isNotEmpty()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ChatViewHolderFactory.create(parent, viewType).apply {
            if (this is MessageHolder) {
                holders.add(this)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Every holder must implement Bindable; a header holder receives the Long value and a
        // message holder receives the ChatMessage.
        if (holder is Bindable<*>) {
            (holder as Bindable<Any?>).bind(messages.getItem(position).value)
            bindMessageHolder(holder, position)
        } else {
            throw IllegalStateException("ViewHolder must implement Bindable interface")
        }
    }

    protected fun bindMessageHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MessageHolder) {
            holder.setGroupEdges(messages.isGroupStart(position), messages.isGroupEnd(position))
            holder.setClickListener(listener)
            holder.setActionListener(this)
            // The highlight is shown only in selection mode, so entries left in the set never show
            // while the mode is off.
            holder.setSelected(isSelectionMode && selectedMessages.contains(messages.getItem(position).value as ChatMessage<*>))
        }
    }

    /**
     * Returns a new list whose order comes from the HashSet, not from the chat timeline.
     */
    fun getSelectedMessages(): List<ChatMessage<*>> = selectedMessages.toMutableList()

    override fun getHeaderPosition(position: Int): Int = messages.getDateHeaderPosition(position)

    override fun getDateLayoutId(position: Int): Int = R.layout.item_chat_date

    override fun bindDateHeader(view: View?, position: Int) {
        // The item at this position must be a date header whose value is a Long timestamp.
        DateHeaderHolder(view!!).bind(messages.getItem(position).value as Long)
    }

    // Item type 2 is a date header
    override fun isHeader(position: Int): Boolean = messages.getItem(position).type == 2
}
