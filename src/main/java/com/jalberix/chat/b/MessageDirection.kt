/*
 * Which side sent a message; outgoing ones sit at the end and show their status.
 */
package com.jalberix.chat.b

enum class MessageDirection {
    INCOMING,
    OUTGOING
}
