/*
 * Hosts the video-to-GIF screen at its navigation destination and hands over the navigation
 * controller this route received at construction.
 */
package cn.welrolio.lingsi

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import cn.welrolio.lingsi.feature.tools.VideoToGifScreen

internal class VideoToGifRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        VideoToGifScreen(navController)
    }
}
