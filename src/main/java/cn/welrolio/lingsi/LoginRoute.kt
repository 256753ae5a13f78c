/*
 * Shows the login screen. When the screen reports completion, the route clears the pending login
 * request on the shared session and then returns to the previous destination.
 */
package cn.welrolio.lingsi

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import cn.welrolio.lingsi.feature.login.LoginScreen

internal class LoginRoute(
    private val container: AppContainer,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        LoginScreen(
            onDone = {
                container.session.dismissLoginRequest()
                navController.popBackStack()
            },
        )
    }
}
