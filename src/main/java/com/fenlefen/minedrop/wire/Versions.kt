package com.fenlefen.minedrop.wire

/**
 * Returns the highest version found in both lists, or null if they share none.
 */
fun negotiate(local: List<Int>, remote: List<Int>): Int? =
    local.filter { it in remote }.maxOrNull()
