/*
 * Calls persist on every URI, even after one fails, and returns true only if all succeed,
 * including an empty list.
 */
package com.fenlefen.minedrop.android

import android.net.Uri

internal fun AndroidTransferController.persistAllUris(uris: List<Uri>): Boolean =
    uris.map(contentAccess::persist).all { persisted -> persisted }
