/*
 * Provides VipCenterScreen as a navigation destination, passing along the NavHostController that
 * was stored when this class was created.
 */
package cn.welrolio.lingsi

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.welrolio.lingsi.feature.vip.VipCenterScreen

internal class VipCenterRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // The same controller instance reaches the screen on every recomposition, because the
        // property cannot be reassigned.
        VipCenterScreen(navController)
    }
}
