/*
 * Connects a navigation destination to the AI conversations list screen, which receives the host
 * controller this route holds from construction.
 */
package cn.welrolio.lingsi

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import cn.welrolio.lingsi.feature.tools.AiConversationsScreen

internal class AiConversationsRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The same controller instance is passed on every recomposition.
        AiConversationsScreen(navController = navController)
    }
}
