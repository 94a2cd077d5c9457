/*
 * Reusable Compose building blocks for the MineDrop screens: asset icons, two button styles,
 * bordered cards, device and media rows, hint boxes, summary stats and a fixed notice. Most of
 * them share one look (4dp rounded corners, a 1dp border in `MineDropColors.border`) and take
 * colours from `MineDropColors`. `AssetIcon` is reused inside the device card, media row and info
 * hint, and `SummaryStat` is built on `MineDropCard`. None of them holds state: every value,
 * including the media row's selection, comes from the caller, and changes go back through the
 * callbacks.
 */
package com.fenlefen.minedrop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Draws the icon's asset at `icon.size` taken as dp. A null content description means
 * accessibility services skip it, so the text beside it must carry the meaning. The caller's
 * modifier runs before the size, so a caller's own size constraint can still limit it.
 */
@Composable
fun AssetIcon(
    icon: MineDropIcon,
    modifier: Modifier = Modifier,
) {
    Image(
        painter = assetPainter(icon),
        contentDescription = null,
        modifier = modifier.size(icon.size.dp),
    )
}

@Composable
fun MineDropButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    outlined: Boolean = false,
) {
    // Both variants share one shape and modifier so they take the same space. `fillMaxWidth` is
    // appended after the caller's modifier, so the button always stretches to the width it is
    // allowed. `heightIn(min = 44.dp)` lets it grow taller when the label wraps.
    val shape = RoundedCornerShape(4.dp)
    val actionModifier = modifier
        .fillMaxWidth()
        .heightIn(min = 44.dp)
    // The outlined variant overrides the text colour and border. The filled variant keeps the
    // theme's enabled colours and replaces only the disabled ones.
    if (outlined) {
        OutlinedButton(
            onClick = onClick,
            modifier = actionModifier,
            enabled = enabled,
            shape = shape,
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = MineDropColors.text,
            ),
            border = BorderStroke(1.dp, MineDropColors.border),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
        ) {
            Text(label, style = MaterialTheme.typography.labelLarge)
        }
    } else {
        Button(
            onClick = onClick,
            modifier = actionModifier,
            enabled = enabled,
            shape = shape,
            colors = ButtonDefaults.buttonColors(
                disabledContainerColor = MineDropColors.accentLight,
                disabledContentColor = MineDropColors.secondary,
            ),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
        ) {
            Text(label, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/**
 * Takes no modifier, so it is always full width with a 44dp minimum height. It uses the theme's
 * text-button colours.
 */
@Composable
fun QuietButton(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    TextButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp),
        enabled = enabled,
    ) {
        Text(label, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * `shaded` picks `MineDropColors.surface` or white. `gap` spaces the children, for example 2dp in
 * `SummaryStat`. Content runs in `ColumnScope`, so children can use `weight` or `align`.
 */
@Composable
fun MineDropCard(
    modifier: Modifier = Modifier,
    shaded: Boolean = true,
    gap: Dp = 8.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(4.dp),
        color = if (shaded) MineDropColors.surface else Color.White,
        border = BorderStroke(1.dp, MineDropColors.border),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(gap),
            content = content,
        )
    }
}

@Composable
fun DeviceCard(
    peerName: String,
    detail: String,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(4.dp),
        color = MineDropColors.surface,
        border = BorderStroke(1.dp, MineDropColors.border),
    ) {
        // The fixed-size computer icon sits first. The text column's `weight(1f)` gives it only
        // the space left over, so a long peer name is cut with an ellipsis after two lines instead
        // of pushing the icon out. `detail` has no line limit.
        Row(
            modifier = Modifier
                .heightIn(min = 82.dp)
                .padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AssetIcon(MineDropIcon.Computer)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = peerName,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = detail,
                    style = MaterialTheme.typography.bodySmall,
                    color = MineDropColors.secondary,
                )
            }
        }
    }
}

/**
 * The whole surface is toggleable, so a tap anywhere calls `onSelect` with the opposite of
 * `selected`. `Role.Checkbox` tells accessibility services to treat it as a checkbox. The look
 * changes only when the caller passes the new value back in.
 */
@Composable
fun MediaRow(
    label: String,
    count: Int,
    icon: MineDropIcon,
    selected: Boolean,
    onSelect: (Boolean) -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(
                value = selected,
                role = Role.Checkbox,
                onValueChange = onSelect,
            ),
        shape = RoundedCornerShape(4.dp),
        color = Color.White,
        border = BorderStroke(1.dp, MineDropColors.border),
    ) {
        Row(
            modifier = Modifier
                .heightIn(min = 74.dp)
                .padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AssetIcon(icon)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(label, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                // Only `MineDropIcon.Photo` gives "fotoğraf". Any other icon, including ones that
                // are not video, is labelled "video".
                val kind = if (icon == MineDropIcon.Photo) "fotoğraf" else "video"
                Text("${formatCount(count)} $kind", style = MaterialTheme.typography.bodySmall, color = MineDropColors.secondary)
            }
            // An 18dp box drawn as a checkbox. When selected, it fills with the accent colour,
            // drops the border and shows the selected icon. When not selected, it is a white box
            // with a border.
            Surface(
                modifier = Modifier.size(18.dp),
                shape = RoundedCornerShape(4.dp),
                color = if (selected) MineDropColors.accent else Color.White,
                border = if (selected) null else BorderStroke(1.dp, MineDropColors.border),
            ) {
                if (selected) {
                    AssetIcon(MineDropIcon.Selected)
                }
            }
        }
    }
}

/**
 * The error look uses fixed colour literals instead of palette entries and drops the info icon.
 * `Alignment.Top` keeps the icon beside the first line when the message wraps. The text's
 * `weight(1f)` makes it wrap within the space left by the icon.
 */
@Composable
fun InfoHint(
    message: String,
    error: Boolean = false,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(4.dp),
        color = if (error) Color(0xFFFEF2F2) else MineDropColors.info,
        border = BorderStroke(1.dp, if (error) Color(0xFFFCA5A5) else MineDropColors.infoBorder),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            if (!error) AssetIcon(MineDropIcon.Info)
            Text(
                text = message,
                style = MaterialTheme.typography.bodySmall,
                color = if (error) Color(0xFF991B1B) else MineDropColors.infoText,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * A number shown large in the accent colour above a small caption, in a shaded card with a 2dp gap
 * between the two lines.
 */
@Composable
fun SummaryStat(value: String, label: String, modifier: Modifier = Modifier) {
    MineDropCard(modifier = modifier, gap = 2.dp) {
        Text(value, style = MaterialTheme.typography.titleLarge, color = MineDropColors.accent)
        Text(label, style = MaterialTheme.typography.labelSmall, color = MineDropColors.secondary)
    }
}

@Composable
fun AutomaticSkipNotice() {
    // A notice that never changes: the "switch" is drawn, not interactive, and always shows the on
    // position.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MineDropColors.surface, RoundedCornerShape(4.dp))
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The track is 30x18dp. `CenterEnd` pushes the 14dp knob to the right, and its 2dp end
        // padding matches the (18-14)/2 = 2dp gap above and below.
        Box(
            modifier = Modifier
                .width(30.dp)
                .height(18.dp)
                .background(MineDropColors.accent, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.CenterEnd,
        ) {
            Box(
                modifier = Modifier
                    .padding(end = 2.dp)
                    .size(14.dp)
                    .background(Color.White, RoundedCornerShape(8.dp)),
            )
        }
        // Adds a fixed 10dp between the switch and the text, because the row uses
        // `Arrangement.Start` and has no spacing of its own.
        Spacer(Modifier.width(10.dp))
        Column {
            Text("Yalnızca yeni olanlar", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
            Text("Aktarılan dosyalar otomatik atlanır.", style = MaterialTheme.typography.bodySmall, color = MineDropColors.secondary)
        }
    }
}
