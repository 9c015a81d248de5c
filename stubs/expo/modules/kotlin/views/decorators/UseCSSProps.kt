// Stand-in for the Expo modules host's CSS props (see AppContext.kt): here only backgroundColor.
package expo.modules.kotlin.views.decorators

import android.graphics.Color
import android.view.View
import expo.modules.kotlin.views.ViewDefinitionBuilder

/**
 * This expects a color string; React Native hands native props colors already processed to
 * integers.
 */
fun ViewDefinitionBuilder<*>.UseCSSProps() =
  Prop("backgroundColor") { view: View, color: String? ->
    view.setBackgroundColor(color?.let(Color::parseColor) ?: Color.TRANSPARENT)
  }
