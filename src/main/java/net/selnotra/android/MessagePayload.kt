/*
 * Carries a message's text, timestamp, attachments, media layout hint and optional reply.
 */
package net.selnotra.android

data class MessagePayload(
  val text: String? = null,
  val sentAt: String = "",
  val attachment: MessageAttachment? = null,
  val attachments: List<MessageAttachment>? = null,
  val mediaLayout: String? = null,
  val reply: MessageReply? = null
) {
  /**
   * A non-null attachments list wins even when empty; otherwise the single attachment is wrapped,
   * or the result is empty.
   */
  val allAttachments: List<MessageAttachment>
    get() = attachments ?: attachment?.let { listOf(it) } ?: emptyList()
}
