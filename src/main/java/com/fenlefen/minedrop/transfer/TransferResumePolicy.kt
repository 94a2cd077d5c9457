/*
 * Lets the host judge, from the sender and manifest, whether an accepted transfer may resume and
 * which destination string applies.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.DeviceIdentity

/**
 * Host decision for continuing an already accepted logical transfer.
 */
public interface TransferResumePolicy {
    /**
     * Returns null by default, meaning no rejection; an override can refuse with a specific
     * reason.
     */
    public fun rejection(
        sender: DeviceIdentity,
        manifest: TransferManifest,
    ): TransferRejection? = null

    public fun canResume(
        sender: DeviceIdentity,
        manifest: TransferManifest,
    ): Boolean

    public fun destination(
        sender: DeviceIdentity,
        manifest: TransferManifest,
    ): String?
}
