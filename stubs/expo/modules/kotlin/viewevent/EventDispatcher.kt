// Stand-in for the Expo modules host's view events (see AppContext.kt): the property's name is the
// event's name.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class EventDispatcher {
  operator fun getValue(view: ExpoView, property: KProperty<*>): (Map<String, Any?>) -> Unit =
    { view.appContext.dispatchViewEvent(view, property.name, it) }
}
