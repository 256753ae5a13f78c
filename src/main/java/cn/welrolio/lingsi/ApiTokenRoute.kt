/*
 * Turns ApiTokenScreen into a navigation destination, so the screen receives the controller held
 * by this class and navigates through it.
 */
package cn.welrolio.lingsi

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.welrolio.lingsi.feature.account.ApiTokenScreen

internal class ApiTokenRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Each recomposition passes the same stored controller, since the property is fixed at
        // construction.
        ApiTokenScreen(navController)
    }
}
