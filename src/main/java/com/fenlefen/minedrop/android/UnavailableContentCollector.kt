/*
 * Reports unreachable content from the coordinator as one error message in the controller's state.
 */
package com.fenlefen.minedrop.android

import com.fenlefen.minedrop.transfer.UnavailableContent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class UnavailableContentCollector(
    private val controller: AndroidTransferController,
) : FlowCollector<Map<String, List<UnavailableContent>>> {
    override suspend fun emit(value: Map<String, List<UnavailableContent>>) {
        // An empty map leaves any existing error untouched instead of clearing it.
        if (value.isNotEmpty()) {
            // Lists from every key are flattened in map order, and names are joined one per line
            // after a fixed header, e.g. names a and b give three lines: header, a, b.
            controller.mutable.update { state ->
                state.copy(
                    error = value.values.flatten().joinToString(
                        prefix = "Kaynaklara erişilemiyor:\n",
                        separator = "\n",
                    ) { entry -> entry.name },
                )
            }
        }
    }
}
