/*
 * Value describing an incoming transfer; bytes is nullable, so the size may be absent.
 */
package com.fenlefen.minedrop.ui

data class ReceivePrompt(
    val jobId: String,
    val name: String,
    val items: Int,
    val bytes: Long?,
    val destination: String,
    val names: List<String>,
)
