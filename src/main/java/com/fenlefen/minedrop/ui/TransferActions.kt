/*
 * Callbacks for user actions; selectPhotos and selectVideos take the new selection state, and pair
 * takes a URI string.
 */
package com.fenlefen.minedrop.ui

interface TransferActions {
    fun requestAccess()
    fun selectPhotos(selected: Boolean)
    fun selectVideos(selected: Boolean)
    fun refreshLibrary()
    fun scanQr()
    fun cancelQrPairing()
    fun confirmQrPairing()
    fun pair(uri: String)
    fun sendNew()
    fun pause()
    fun finish()
    fun openSettings()
}
