package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.wire.TransferEntryState

/**
 * Destination of a transfer, driven by the sending side.
 */
interface TransferSink {
  /** The identity of the sending device. */
  val sender: DeviceIdentity

  /** What the peer offers. */
  val manifest: TransferManifest

  /** Returns the state of each entry at the destination. */
  suspend fun prepare(): List<TransferEntryState>

  /** Grants the approved subset of the manifest. */
  suspend fun authorize(approved: ApprovedTransfer)

  /**
   * Writes chunk [index] of [entryId]. [digest] is the digest the sender
   * computed over exactly [data].
   */
  suspend fun writeChunk(
    entryId: String,
    index: Int,
    data: ByteArray,
    digest: ByteArray,
  )

  /**
   * The entry arrived whole: its size and the digest over its whole content.
   */
  suspend fun complete(
    entryId: String,
    size: Long,
    digest: ByteArray,
  ): TransferItemResult

  /**
   * Counterpart of complete for an entry that did not arrive whole. Returns the result recorded
   * for entryId with reason.
   */
  suspend fun fail(
    entryId: String,
    reason: TransferFailure,
  ): TransferItemResult

  /**
   * Returns the per-entry results the destination holds.
   */
  suspend fun results(): List<TransferItemResult>

  suspend fun cancel()

  /** Where the received files are stored. */
  suspend fun location(): String

  suspend fun pause()
}
