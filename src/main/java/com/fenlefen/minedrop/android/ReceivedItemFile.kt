/*
 * Builds the Path of a received item by resolving its saved path under the job's destination and
 * passing it through ReceivedFiles.
 */
package com.fenlefen.minedrop.android

import com.fenlefen.minedrop.transfer.TransferItemResult
import com.fenlefen.minedrop.ui.GeneralJob
import java.nio.file.Path
import java.nio.file.Paths

internal fun receivedItemFile(
    controller: AndroidTransferController,
    item: GeneralJob,
    result: TransferItemResult,
): Path {
    // Either value being null throws IllegalStateException.
    val root = Paths.get(checkNotNull(item.destination))
    val file = root.resolve(checkNotNull(result.savedPath))
    return ReceivedFiles.resolve(controller.app, ReceivedFiles.id(controller.app, file))
}
