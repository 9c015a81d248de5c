/*
 * Exposes CircleView to JavaScript under the name CircleView and declares the press event it may
 * emit. Each prop handler passes its incoming value unchanged to the matching update method on the
 * native view instance.
 */
package expo.modules.gaodemap.overlays

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class CircleViewModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("CircleView")

        View(CircleView::class) {
            UseCSSProps()

            // Declaring onCirclePress here lets the view send that event to JavaScript.
            Events("onCirclePress")

            // The center map arrives untyped and may be null; updateCenter receives it as is.
            Prop("center") { view: CircleView, center: Map<String, Any>? ->
                view.updateCenter(center)
            }

            Prop("radius") { view: CircleView, radius: Double ->
                view.updateRadius(radius)
            }

            Prop("fillColor") { view: CircleView, fillColor: String? ->
                view.updateFillColor(fillColor)
            }

            Prop("strokeColor") { view: CircleView, strokeColor: String? ->
                view.updateStrokeColor(strokeColor)
            }

            Prop("strokeWidth") { view: CircleView, strokeWidth: Float ->
                view.updateStrokeWidth(strokeWidth)
            }

            Prop("zIndex") { view: CircleView, zIndex: Float ->
                view.updateZIndex(zIndex)
            }
        }
    }
}
