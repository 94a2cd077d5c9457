package com.fenlefen.minedrop.transfer

/** A content entry that could not be accessed, with the reason. */
data class UnavailableContent(val name: String, val reason: ContentAccessFailure) {
    /**
     * Construction fails on a blank name, so every instance names its entry.
     */
    init {
        require(name.isNotBlank()) { "unavailable content name is empty" }
    }
}
