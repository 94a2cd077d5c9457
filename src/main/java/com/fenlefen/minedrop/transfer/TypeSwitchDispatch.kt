package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.wire.AssetAbort
import com.fenlefen.minedrop.wire.AssetEnd
import com.fenlefen.minedrop.wire.Chunk
import java.util.Objects

object TypeSwitchDispatch {

    // Type tests begin at restartIndex and fall through to the later ones.
    // Returns -1 for null and -2 when no type matches.
    @JvmStatic
    fun switchDispatch(message: Any?, restartIndex: Int): Int {
        // checkIndex throws IndexOutOfBoundsException unless restartIndex is 0..3; with 3, any
        // non-null message returns -2.
        Objects.checkIndex(restartIndex, 4)
        if (message == null) return -1
        if (restartIndex <= 0 && message is Chunk) return 0
        if (restartIndex <= 1 && message is AssetAbort) return 1
        if (restartIndex <= 2 && message is AssetEnd) return 2
        return -2
    }

}
