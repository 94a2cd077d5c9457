/*
 * Pairs a generation number with an optional job, which may be null.
 */
package com.fenlefen.minedrop.android

import com.fenlefen.minedrop.ui.GeneralJob

data class ForegroundTransfer(
    val generation: Long,
    val job: GeneralJob?,
)
