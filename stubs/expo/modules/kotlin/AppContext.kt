// Stand-in for the Expo modules host (it needs Gradle, the NDK and React Native's native runtime,
// none of which runs here). It plays the host's part: it loads the modules that
// expo-module.config.json lists, calls their functions by name with JavaScript values, creates
// their views, sets props and records the events that reach JavaScript.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.view.View
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.json.JSONObject
import java.io.File
import kotlin.reflect.KClass
import kotlin.reflect.KType

class AppContext(val reactContext: Context?) {
  var currentActivity: Activity? = null
  val modules = LinkedHashMap<String, Pair<Module, ModuleDefinitionData>>()
  /** What JavaScript received, in order: an event's name and its payload. */
  val jsEvents = mutableListOf<Pair<String, Map<String, Any?>>>()

  init {
    current = this
  }

  fun loadModules(config: File) {
    val names = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules")
    for (i in 0 until names.length()) {
      val module = Class.forName(names.getString(i)).getDeclaredConstructor().newInstance() as Module
      module.appContext = this
      val definition = module.definition()
      modules[definition.name] = module to definition
    }
  }

  private fun definition(name: String) =
    modules[name]?.second ?: throw IllegalArgumentException("No native module named $name")

  /** A sync function returns its result; an async one returns the Promise it settles. */
  fun call(module: String, function: String, args: List<Any?>): Any? {
    val fn = definition(module).functions[function]
      ?: throw IllegalArgumentException("$module has no function $function")
    // Sync and async bodies both run on the caller's thread before call returns; Expo runs async
    // functions on its own queue and settles the Promise later.
    if (!fn.async) return fn.body(convertAll(fn.types, args)).takeUnless { it == Unit }
    val promise = Promise()
    try {
      fn.body(convertAll(fn.types, args) + promise)
    } catch (e: Exception) {
      promise.reject(e)
    }
    return promise
  }

  fun createView(module: String, context: Context): View =
    definition(module).view?.viewClass?.java?.getConstructor(Context::class.java, AppContext::class.java)
      ?.newInstance(context, this) ?: throw IllegalArgumentException("$module has no view")

  private fun viewDefinition(view: View) =
    modules.values.mapNotNull { it.second.view }.first { it.viewClass.isInstance(view) }

  fun setProp(view: View, name: String, value: Any?) {
    val (type, setter) = viewDefinition(view).props[name]
      ?: throw IllegalArgumentException("${view.javaClass.simpleName} has no prop $name")
    setter(view, convert(value, type, "Prop '$name'"))
  }

  fun sendEvent(name: String, payload: Map<String, Any?>) {
    jsEvents += name to payload
  }

  /** A view's event reaches JavaScript only when its definition declared it with Events. */
  fun dispatchViewEvent(view: View, name: String, payload: Map<String, Any?>) {
    if (name in viewDefinition(view).events) sendEvent(name, payload)
  }

  private fun convertAll(types: List<KType>, args: List<Any?>) =
    types.mapIndexed { i, type -> convert(args.getOrNull(i), type, "Argument ${i + 1}") }

  companion object {
    /** The host that was started last; the push bridge sends its events through it. */
    var current: AppContext? = null

    /** Converts a JavaScript value to the declared type, as Expo's bridge does. */
    fun convert(value: Any?, type: KType, what: String): Any? {
      if (value == null) {
        return if (type.isMarkedNullable) null else throw IllegalArgumentException("$what is required")
      }
      val kClass = type.classifier as KClass<*>
      val converted = when (kClass) {
        Double::class -> (value as? Number)?.toDouble()
        Float::class -> (value as? Number)?.toFloat()
        Int::class -> (value as? Number)?.toInt()
        else -> value.takeIf { kClass.javaObjectType.isInstance(it) }
      }
      return converted ?: throw IllegalArgumentException("$what: expected ${kClass.simpleName}, got ${value.javaClass.simpleName}")
    }
  }
}
