// Stand-in for the Expo modules host's views (see AppContext.kt): ExpoView and the View DSL.
package expo.modules.kotlin.views

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context)

class ViewDefinitionBuilder<T : View>(val viewClass: KClass<T>) {
  val events = mutableListOf<String>()
  val props = mutableMapOf<String, Pair<KType, (View, Any?) -> Unit>>()

  fun Events(vararg names: String) {
    events += names
  }

  inline fun <reified V : View, reified P> Prop(name: String, noinline body: (V, P) -> Unit) {
    // Casts the value straight to P, unlike Expo, which converts JavaScript values through type
    // converters.
    props[name] = typeOf<P>() to { view, value -> body(view as V, value as P) }
  }
}
