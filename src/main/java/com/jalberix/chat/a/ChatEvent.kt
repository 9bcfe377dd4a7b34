/*
 * Marker type with no members; implementers gain only the type.
 */
package com.jalberix.chat.a

interface ChatEvent
