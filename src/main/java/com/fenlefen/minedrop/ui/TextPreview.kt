/*
 * Immutable preview text with a title, plus flags marking the value as a link or truncated.
 */
package com.fenlefen.minedrop.ui

data class TextPreview(val title: String, val value: String, val link: Boolean, val truncated: Boolean)
