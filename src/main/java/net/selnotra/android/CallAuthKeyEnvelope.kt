/*
 * Wraps a single string key in a data class with value equality.
 */
package net.selnotra.android

data class CallAuthKeyEnvelope(val key: String = "")
