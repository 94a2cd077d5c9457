package com.fenlefen.minedrop.transfer

/** Content token and optional source version. */
data class ContentReference(val token: String, val version: String?) {
    init {
        require(token.isNotBlank()) { "content token is empty" }
        // A version may be absent, but never blank when present.
        require(version == null || version.isNotBlank()) { "content version is empty" }
    }
}
