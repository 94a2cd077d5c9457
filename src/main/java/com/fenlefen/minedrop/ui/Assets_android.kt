/*
 * Maps UI needs onto Android resources: a timestamp formatter, a drawable lookup for each
 * MineDropIcon, and a font lookup by file name. Each function is a standalone mapping with no
 * shared state.
 */
package com.fenlefen.minedrop.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontWeight
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Formats epoch milliseconds in the device's current time zone; for example, 0 on a UTC device
 * renders as 01.01.1970 00:00.
 */
internal fun formatFinishedAt(milliseconds: Long): String =
    DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(milliseconds))

@Composable
internal fun assetPainter(icon: MineDropIcon): Painter = painterResource(when (icon) {
    MineDropIcon.Transfer -> R.drawable.transfer
    MineDropIcon.History -> R.drawable.history
    MineDropIcon.Settings -> R.drawable.settings
    MineDropIcon.Photo -> R.drawable.photo
    MineDropIcon.Video -> R.drawable.video
    MineDropIcon.Selected -> R.drawable.selected
    MineDropIcon.ComputerSmall -> R.drawable.computer_small
    MineDropIcon.Computer -> R.drawable.computer
    MineDropIcon.Info -> R.drawable.info
    MineDropIcon.Verified -> R.drawable.verified
    MineDropIcon.Phone -> R.drawable.phone
    MineDropIcon.TransferLarge -> R.drawable.transfer_large
    MineDropIcon.Monitor -> R.drawable.monitor
})

/**
 * Only the five listed file names resolve, and the weight is passed through unchanged. Any other
 * name throws IllegalStateException through error.
 */
fun assetFont(file: String, weight: FontWeight): Font = when (file) {
    "Inter-Regular.ttf" -> Font(R.font.inter_regular, weight)
    "Inter-Medium.ttf" -> Font(R.font.inter_medium, weight)
    "JetBrainsMono-Regular.ttf" -> Font(R.font.jetbrainsmono_regular, weight)
    "Inter-SemiBold.ttf" -> Font(R.font.inter_semibold, weight)
    "Inter-Bold.ttf" -> Font(R.font.inter_bold, weight)
    else -> error("unknown font: $file")
}
