package net.selnotra.android

import java.util.Comparator

import kotlin.comparisons.compareValues

class LoadChatsSyncUpdatedAtComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped, so chats sort by most recent updatedAt first.
     */
    override fun compare(a: T, b: T): Int = compareValues((b as Chat).updatedAt, (a as Chat).updatedAt)
}
