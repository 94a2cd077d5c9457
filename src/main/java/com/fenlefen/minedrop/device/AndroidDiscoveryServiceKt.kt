package com.fenlefen.minedrop.device

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex

private var pendingNsdResolution: CompletableDeferred<Unit>? = null

private val nsdResolution = Mutex()
