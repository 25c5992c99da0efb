package net.selnotra.android

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Sorts oldest createdAt first; a non-DisplayMessage element throws ClassCastException.
 */
class LoadSystemMessagesCreatedAtComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as AppRepository.DisplayMessage).createdAt,
        (b as AppRepository.DisplayMessage).createdAt
    )
}
