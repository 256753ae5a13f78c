/*
 * Wraps AccountScreen as a navigation destination, keeping the NavHostController it was built with
 * and handing it over on every composition.
 */
package cn.welrolio.lingsi

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.welrolio.lingsi.feature.account.AccountScreen

/**
 * 我的（个人中心）
 */
internal class AccountRoute(private val navController: NavHostController) {
    /**
     * As an operator invoke, an instance can be called like a function wherever destination
     * content is expected.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        AccountScreen(navController)
    }
}
