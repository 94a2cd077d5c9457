/*
 * Pairs a transfer id with a 64-character hex digest of its manifest. A control message can then
 * name one exact manifest, and the constructor rejects a blank id or a malformed digest.
 */
package com.fenlefen.minedrop.wire

import com.fenlefen.minedrop.crypto.Blake2b
import com.fenlefen.minedrop.transfer.TransferManifest
import kotlinx.serialization.Serializable

/**
 * The transfer a control message refers to: its id together with a lowercase
 * hex digest of the manifest.
 */
@Serializable
data class TransferBinding(
    @Serializable(with = WireStringSerializer::class)
    val transferId: String,
    @Serializable(with = WireStringSerializer::class)
    val manifestDigest: String,
) {
    init {
        require(transferId.isNotBlank()) { "transfer id is empty" }
        // Only 64 characters from 0-9 and a-f pass, so an uppercase "A" fails.
        require(
            manifestDigest.length == 64 &&
                manifestDigest.all { it in '0'..'9' || it in 'a'..'f' },
        ) { "invalid manifest digest" }
    }

    companion object {
        /**
         * The digest hashes the manifest wrapped in a TransferRequest and encoded by MsgCodec, so
         * peers match only with identical encoding.
         */
        fun of(manifest: TransferManifest): TransferBinding =
            TransferBinding(
                transferId = manifest.transferId,
                manifestDigest = Blake2b.hash256(MsgCodec.encode(TransferRequest(manifest))).toHexString(),
            )
    }
}
