/*
 * Compile-time constants for product name, publisher and website, visible only within this module.
 */
package com.fenlefen.minedrop.ui

internal object ProductInfo {
    const val name = "MineDrop"
    const val publisher = "Sample Publisher"
    const val website = "https://www.publisher.example/app"
}
