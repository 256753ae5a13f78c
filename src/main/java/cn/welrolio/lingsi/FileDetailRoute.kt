/*
 * Shows the detail screen for an upload record that arrives as a JSON string argument. The string
 * is decoded leniently, and the route pops back when decoding fails.
 */
package cn.welrolio.lingsi

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import cn.welrolio.lingsi.core.json.LenientJson
import cn.welrolio.lingsi.core.model.UploadRecord
import cn.welrolio.lingsi.feature.detail.FileDetailScreen

internal class FileDetailRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val recordJson = entry.arguments?.getString("record").orEmpty()
        // Keyed on the raw JSON, so decoding runs once for each distinct argument string rather
        // than on every recomposition.
        val record = remember(recordJson) {
            // Any exception thrown while decoding is caught and turned into null.
            runCatching {
                LenientJson.decodeFromString<UploadRecord>(recordJson)
            }.getOrNull()
        }
        if (record != null) {
            // The decoded record is passed as the screen's initial value.
            FileDetailScreen(
                initial = record,
                nav = navController,
            )
        } else {
            // Record argument could not be decoded: leave the screen
            LaunchedEffect(Unit) { navController.popBackStack() }
        }
    }
}
