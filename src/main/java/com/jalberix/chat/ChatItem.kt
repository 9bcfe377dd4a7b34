package com.jalberix.chat

// type 0: outgoing message, 1: incoming message (value is a ChatMessage), 2: date header (value is
// the day's start as a Long)
class ChatItem<T>(val type: Int, val value: T)
