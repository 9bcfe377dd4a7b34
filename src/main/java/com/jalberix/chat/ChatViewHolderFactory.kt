/*
 * Creates RecyclerView holders by item type: types 0 and 1 both get a MessageHolder around a
 * MessageView built in code, and type 2 gets a DateHeaderHolder over the inflated date layout.
 * Inflating with attachToRoot false leaves the attaching to the RecyclerView; any other type
 * throws.
 */
package com.jalberix.chat

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.jalberix.chat.e.DateHeaderHolder
import com.jalberix.chat.e.MessageHolder
import com.jalberix.chat.views.MessageView

object ChatViewHolderFactory {

    fun create(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        0, 1 -> MessageHolder(MessageView(parent.context))
        2 -> DateHeaderHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_chat_date, parent, false))
        else -> throw IllegalArgumentException("Unknown view type $viewType")
    }
}
