/*
 * Immutable value of three strings; data class equality and copy cover id, name and code.
 */
package com.fenlefen.minedrop.ui

data class IdentityPrompt(
    val id: String,
    val name: String,
    val code: String,
)
