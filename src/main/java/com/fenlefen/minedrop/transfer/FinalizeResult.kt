package com.fenlefen.minedrop.transfer

/** Result of preparing a complete file for its final destination. */
sealed interface FinalizeResult {
    /** The file was verified at [relPath]. */
    data class Verified(
        val relPath: String,
    ) : FinalizeResult

    /** Local storage could not complete the operation. */
    data object IoError : FinalizeResult

    /** The file on disk did not match its manifest. */
    data object Corrupt : FinalizeResult
}
