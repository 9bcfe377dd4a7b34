/*
 * Holder for a type-2 item: bind formats the stored day start as a medium-length date in the
 * default locale and time zone. The text view is looked up once per holder, and the !! fails at
 * creation if the layout lacks it.
 */
package com.jalberix.chat.e

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.jalberix.chat.R
import com.jalberix.chat.b.Bindable
import java.text.DateFormat
import java.util.Date

class DateHeaderHolder(view: View) : RecyclerView.ViewHolder(view), Bindable<Long> {

    private val dateView = view.findViewById<TextView>(R.id.chat_date_text)!!

    override fun bind(value: Long) {
        dateView.text = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(value))
    }
}
