/*
 * Routes the encrypted links destination to its screen, which receives only the navigation
 * controller held by this class.
 */
package cn.welrolio.lingsi

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.welrolio.lingsi.feature.links.EncryptedLinksScreen

class EncryptedLinksRoute(
    private val navController: NavHostController,
) {
    /**
     * The parameters match the other route classes in this package, so every route is called the
     * same way.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) { EncryptedLinksScreen(navController) }
}
