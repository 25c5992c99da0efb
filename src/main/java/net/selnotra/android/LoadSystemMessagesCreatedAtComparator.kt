/*
 * Compares display messages by createdAt using compareValues, where a null value sorts before any
 * timestamp and ties give zero.
 */
package net.selnotra.android

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Sorts oldest createdAt first.
 */
class LoadSystemMessagesCreatedAtComparator : Comparator<AppRepository.DisplayMessage> {
    override fun compare(a: AppRepository.DisplayMessage, b: AppRepository.DisplayMessage): Int =
        compareValues(a.createdAt, b.createdAt)
}
