/*
 * Ends the session, then shows a toast confirming the logout.
 */
package cn.welrolio.lingsi.feature.account

import cn.welrolio.lingsi.AppContainer

internal suspend fun performLogout(c: AppContainer) { c.session.logout(); c.toast.show("已退出登录") }
