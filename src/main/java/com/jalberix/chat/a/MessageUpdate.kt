/*
 * Another marker type, declaring no members of its own.
 */
package com.jalberix.chat.a

interface MessageUpdate
