package com.fenlefen.minedrop.device

import android.content.Context
import android.os.Build

class AndroidDiscoveryService(context: Context) : MobileDiscoveryService({ advertisement, events ->
    AndroidDiscoverySession(context.applicationContext, advertisement, events)
}) {
    companion object {
        /**
         * Before SDK 37 this always returns true, so the permission is checked only from 37 on.
         */
        fun hasLocalNetworkPermission(context: Context): Boolean = Build.VERSION.SDK_INT < 37 ||
            context.checkSelfPermission("android.permission.ACCESS_LOCAL_NETWORK") == android.content.pm.PackageManager.PERMISSION_GRANTED
    }
}
