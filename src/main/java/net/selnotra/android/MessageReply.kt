/*
 * References the replied-to message and its sender, with quoted text.
 */
package net.selnotra.android

data class MessageReply(
  val messageId: String = "",
  val senderId: String = "",
  val text: String = ""
)
