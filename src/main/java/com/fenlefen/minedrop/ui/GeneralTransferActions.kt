/*
 * Collects the user-action callbacks that the UI calls on its host. These cover choosing and
 * clearing content, QR pairing, device selection and identity confirmation, sending, per-job
 * control by id, and settings.
 */
package com.fenlefen.minedrop.ui

import com.fenlefen.minedrop.device.DeviceIdentity

internal interface GeneralTransferActions {
    fun chooseContent(choice: ContentChoice)
    fun addText(value: String, link: Boolean)
    fun clearSelection()
    fun removeSelection(transferId: String)
    fun showQr(legacy: Boolean)
    /**
     * Defaults to true unless an implementation overrides it.
     */
    val supportsLegacyQr: Boolean get() = true
    fun scanQr()
    fun refresh()
    fun connect(address: String)
    fun selectDevice(serviceId: String)
    fun continueAvailable()
    fun confirmIdentity(id: String, matches: Boolean)
    fun send()
    fun dismissPreview()
    fun copyPreview()
    fun openPreviewLink()
    fun dismissNotice()
    fun dismissError()
    fun pause(id: String)
    fun resume(id: String)
    fun cancel(id: String)
    fun accept(id: String)
    fun reject(id: String)
    fun forget(identity: DeviceIdentity)
    fun receiving(enabled: Boolean)
    fun saveName(name: String)
    fun chooseDestination()
    fun openDestination()
    fun openItem(jobId: String, entryId: String)
    /**
     * Null by default, meaning there is no gallery-save action. Implementations that support it
     * return a callback taking two strings.
     */
    val saveMediaToGallery: ((String, String) -> Unit)? get() = null
}
