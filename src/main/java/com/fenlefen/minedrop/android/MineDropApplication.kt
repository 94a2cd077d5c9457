/*
 * Creates the transfer controller lazily on first use and initializes the store and Sodium once
 * when the process starts.
 */
package com.fenlefen.minedrop.android

import android.app.Application
import com.fenlefen.minedrop.crypto.Sodium
import com.fenlefen.minedrop.store.initializeStore

class MineDropApplication : Application() {
    internal val transfers by lazy { AndroidTransferController(this) }

    override fun onCreate() {
        super.onCreate()
        initializeStore(this)
        Sodium.ensureInit()
    }
}
