/*
 * Shows the AI chat screen for a navigation destination and passes along the host's navigation
 * controller.
 */
package cn.welrolio.lingsi

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import cn.welrolio.lingsi.feature.tools.AiChatScreen

internal class AiChatRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        AiChatScreen(
            conversationId = entry.arguments?.getString("id").orEmpty(),
            navController = navController,
        )
    }
}
