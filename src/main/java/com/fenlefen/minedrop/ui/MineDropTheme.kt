/*
 * Wraps UI content in a Material 3 theme with a light color scheme taken from MineDropColors, a
 * type scale built on four Inter font weights, and a 44.dp minimum touch target. The font family
 * and typography are each built once per composition through remember, so recomposition reuses
 * them. monoStyle separately gives a 12.sp monospaced text style for text outside the type scale.
 */
package com.fenlefen.minedrop.ui

import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MineDropTheme(content: @Composable () -> Unit) {
    // Remember with no keys keeps this family for the life of the composition, and registering
    // four weights lets each style's fontWeight below map to its own face.
    val fonts = remember {
        FontFamily(
            assetFont("Inter-Regular.ttf", FontWeight.Normal),
            assetFont("Inter-Medium.ttf", FontWeight.Medium),
            assetFont("Inter-SemiBold.ttf", FontWeight.SemiBold),
            assetFont("Inter-Bold.ttf", FontWeight.Bold)
        )
    }

    // Built once and captures the single remembered fonts; Typography slots not set here, such as
    // displayLarge or titleSmall, keep Material 3 defaults without the Inter family.
    val typography = remember {
        Typography(
            headlineSmall = TextStyle(
                fontFamily = fonts,
                fontWeight = FontWeight.Bold,
                fontSize = 24.sp,
                lineHeight = 34.sp
            ),
            titleLarge = TextStyle(
                fontFamily = fonts,
                fontWeight = FontWeight.Bold,
                fontSize = 22.sp,
                lineHeight = 28.sp
            ),
            titleMedium = TextStyle(
                fontFamily = fonts,
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp,
                lineHeight = 22.sp
            ),
            bodyLarge = TextStyle(
                fontFamily = fonts,
                fontWeight = FontWeight.Normal,
                fontSize = 14.sp,
                lineHeight = 23.sp
            ),
            bodyMedium = TextStyle(
                fontFamily = fonts,
                fontWeight = FontWeight.Normal,
                fontSize = 13.sp,
                lineHeight = 21.sp
            ),
            bodySmall = TextStyle(
                fontFamily = fonts,
                fontWeight = FontWeight.Normal,
                fontSize = 12.sp,
                lineHeight = 19.sp
            ),
            labelLarge = TextStyle(
                fontFamily = fonts,
                fontWeight = FontWeight.Medium,
                fontSize = 14.sp,
                lineHeight = 22.sp
            ),
            labelMedium = TextStyle(
                fontFamily = fonts,
                fontWeight = FontWeight.SemiBold,
                fontSize = 11.sp,
                lineHeight = 16.sp
            ),
            labelSmall = TextStyle(
                fontFamily = fonts,
                fontWeight = FontWeight.SemiBold,
                fontSize = 10.sp,
                lineHeight = 15.sp
            )
        )
    }

    // Only these color roles are overridden; every other role, such as secondary, falls back to
    // lightColorScheme defaults.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = MineDropColors.accent,
            onPrimary = Color.White,
            background = Color.White,
            onBackground = MineDropColors.text,
            surface = Color.White,
            onSurface = MineDropColors.text,
            onSurfaceVariant = MineDropColors.secondary,
            outline = MineDropColors.border,
            error = MineDropColors.error
        ),
        typography = typography
    ) {
        // Lowers Material's minimum touch target from its default of 48.dp to 44.dp for all
        // wrapped content, so interactive controls get smaller padded bounds.
        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 44.dp) {
            content()
        }
    }
}

@Composable
fun monoStyle(): TextStyle {
    // Remembered per call site, so each caller holds its own family; the TextStyle itself is
    // rebuilt on each call with MineDropColors.text fixed as its color.
    val mono = remember {
        FontFamily(
            assetFont("JetBrainsMono-Regular.ttf", FontWeight.Normal)
        )
    }
    return TextStyle(
        fontFamily = mono,
        fontSize = 12.sp,
        lineHeight = 20.sp,
        color = MineDropColors.text
    )
}
