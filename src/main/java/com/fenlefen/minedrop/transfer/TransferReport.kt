/*
 * Summarises a transfer's per-item results and derives verified and failed tallies from item
 * statuses.
 */
package com.fenlefen.minedrop.transfer

public class TransferReport(items: List<TransferItemResult>, /** Bytes that crossed the transport. */ public val networkBytes: Long) {
    /**
     * toList copies the list, so later changes to the caller's list leave the report unchanged.
     */
    public val items: List<TransferItemResult> = items.toList()
    public val verified: Int get() = items.count { it.status == TransferItemStatus.VERIFIED }
    /**
     * Every status other than VERIFIED counts as failed.
     */
    public val failed: Int get() = items.size - verified
}
