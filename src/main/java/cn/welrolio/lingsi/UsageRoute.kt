/*
 * Makes UsageScreen reachable as a navigation destination by holding one NavHostController and
 * giving it to the screen on each composition.
 */
package cn.welrolio.lingsi

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.welrolio.lingsi.feature.account.UsageScreen

/**
 * 操作记录（接口用量明细）
 */
internal class UsageRoute(private val navController: NavHostController) {
    /**
     * Calling the instance composes the screen in place; the parameter list matches what a
     * destination's content lambda supplies.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        UsageScreen(navController)
    }
}
