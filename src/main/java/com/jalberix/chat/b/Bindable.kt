/*
 * Lets a holder fill its view from one value: DateHeaderHolder takes a Long, MessageHolder a
 * ChatMessage.
 */
package com.jalberix.chat.b

interface Bindable<T> {

    fun bind(value: T)
}
