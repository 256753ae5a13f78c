/*
 * Keeps one row's arguments and, when called with a Composer and an Int, passes them all, plus
 * both call values, to fileDetailScreenLambda.
 */
package cn.welrolio.lingsi.feature.detail

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

/* synthetic */
class `FileDetailScreenExternalSyntheticLambda0`(
  val text: String,
  val icon: ImageVector,
  val enabled: Boolean,
  val selected: Boolean,
  val secondaryText: String,
  val onClick: () -> Unit,
  val changed: Int,
  val defaults: Int,
) : Function2<Composer?, Int, Unit> {
  override operator fun invoke(composer: Composer?, force: Int) {
    // The stored fields go first and the caller's composer and force go last, in the callee's
    // parameter order.
    fileDetailScreenLambda(text, icon, enabled, selected, secondaryText, onClick, changed, defaults, composer, force)
  }
}
