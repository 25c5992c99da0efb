/*
 * Lists a group's members and defaults to an empty list.
 */
package net.selnotra.android

data class GroupProfileEnvelope(
    val members: List<GroupMember> = emptyList(),
)
