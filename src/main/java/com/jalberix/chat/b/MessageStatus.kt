/*
 * Delivery state of a message; MessageView prints its name after an outgoing message's time.
 */
package com.jalberix.chat.b

enum class MessageStatus {
    SENDING,
    SENT,
    DELIVERED,
    FAILED
}
