/*
 * Per-asset receive events, each keyed by the asset's source key.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.wire.AssetStatus

/** Per-asset receive event. */
public sealed interface ReceiveEvent {
    public data class Resumed(
        val sourceKey: String,
        val have: Int,
    ) : ReceiveEvent

    /**
     * relPath is nullable, so a result may carry no path.
     */
    public data class Result(
        val sourceKey: String,
        val status: AssetStatus,
        val relPath: String?,
    ) : ReceiveEvent

    public data class Rejected(
        val sourceKey: String,
    ) : ReceiveEvent
}
