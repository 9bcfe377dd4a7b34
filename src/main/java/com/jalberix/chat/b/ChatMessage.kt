/*
 * Message record whose content can be of any type and is shown through toString. hashCode follows
 * the id just as equals does, so sets and maps also treat an updated copy as the same message.
 */
package com.jalberix.chat.b

/**
 * Equal by id only, so an updated copy of a message replaces the old one.
 */
class ChatMessage<T>(
    val id: Long,
    val direction: MessageDirection,
    val status: MessageStatus,
    val timestamp: Long,
    val content: T
) {

    override fun equals(other: Any?): Boolean = other is ChatMessage<*> && other.id == id

    override fun hashCode(): Int = id.hashCode()

    override fun toString(): String = "ChatMessage(id=$id, $direction, $status, $timestamp, $content)"
}
