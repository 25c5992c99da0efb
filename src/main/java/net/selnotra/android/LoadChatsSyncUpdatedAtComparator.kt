/*
 * Orders chats newest updatedAt first by comparing b against a.
 */
package net.selnotra.android

import java.util.Comparator

import kotlin.comparisons.compareValues

class LoadChatsSyncUpdatedAtComparator : Comparator<Chat> {
    override fun compare(a: Chat, b: Chat): Int = compareValues(b.updatedAt, a.updatedAt)
}
