// Stand-in for the Expo modules host's Module and ModuleDefinition DSL (see AppContext.kt).
package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.views.ViewDefinitionBuilder
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

class FunctionDefinition(val types: List<KType>, val async: Boolean, val body: (List<Any?>) -> Any?)

class ModuleDefinitionData {
  var name = ""
  val functions = mutableMapOf<String, FunctionDefinition>()
  var view: ViewDefinitionBuilder<*>? = null

  fun Name(name: String) {
    this.name = name
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = FunctionDefinition(emptyList(), false) { body() }
  }

  /**
   * Function takes at most one argument, and AsyncFunction takes at most two before the Promise;
   * Expo's DSL accepts more.
   */
  inline fun <R, reified P0> Function(name: String, noinline body: (P0) -> R) {
    functions[name] = FunctionDefinition(listOf(typeOf<P0>()), false) { body(it[0] as P0) }
  }

  fun AsyncFunction(name: String, body: (Promise) -> Any?) {
    functions[name] = FunctionDefinition(emptyList(), true) { body(it[0] as Promise) }
  }

  inline fun <R, reified P0> AsyncFunction(name: String, noinline body: (P0, Promise) -> R) {
    functions[name] = FunctionDefinition(listOf(typeOf<P0>()), true) { body(it[0] as P0, it[1] as Promise) }
  }

  inline fun <R, reified P0, reified P1> AsyncFunction(name: String, noinline body: (P0, P1, Promise) -> R) {
    functions[name] = FunctionDefinition(listOf(typeOf<P0>(), typeOf<P1>()), true) {
      body(it[0] as P0, it[1] as P1, it[2] as Promise)
    }
  }

  fun <T : View> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    view = ViewDefinitionBuilder(viewClass).apply(body)
  }
}

fun Module.ModuleDefinition(body: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(body)
