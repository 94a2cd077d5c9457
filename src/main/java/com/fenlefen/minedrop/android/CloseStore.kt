/*
 * Closes the given store, doing nothing when it is null.
 */
package com.fenlefen.minedrop.android

import com.fenlefen.minedrop.store.Store

internal suspend fun closeStore(store: Store?) {
    store?.close()
}
