/*
 * Exposes AccountSettingsScreen as a navigation destination by storing the NavHostController once
 * and giving it to the screen each time it composes.
 */
package cn.welrolio.lingsi

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.welrolio.lingsi.feature.account.AccountSettingsScreen

/** 账户设置 */
internal class AccountSettingsRoute(private val navController: NavHostController) {
    /**
     * The parameters follow the shape of a destination's content lambda, which receives an
     * animation scope and a back stack entry.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        AccountSettingsScreen(navController)
    }
}
