/*
 * Enumerates the icon kinds used for navigation, messaging, calls and settings controls.
 */
package net.selnotra.android

enum class IconType { CHAT, GROUPS, CONTACTS, PROFILE, SEARCH, ADD, ADD_PERSON, BACK, CALL, VIDEO, ATTACH, SEND, MIC, STOP, CLOSE, QR, COPY, SHARE, SHIELD, KEY, BELL, THEME, LANGUAGE, SPEAKER, SPEAKER_OFF }
