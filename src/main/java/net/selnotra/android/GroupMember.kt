/*
 * Identifies one group member by id, which is empty by default.
 */
package net.selnotra.android

data class GroupMember(
    val id: String = "",
)
