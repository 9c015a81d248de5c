/*
 * Registers a native view named "PolylineView" with Expo's module system, declaring the
 * onPolylinePress event and mapping each JavaScript prop to the matching setter on a PolylineView
 * instance. The prop closures do no conversion of their own and pass each value straight through.
 */
package expo.modules.gaodemap.overlays

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class PolylineViewModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("PolylineView")

    View(PolylineView::class) {
      Events("onPolylinePress")

      // Points arrive as an untyped, nullable list, so reading each element is left to setPoints.
      Prop("points") { view: PolylineView, points: List<Any>? ->
        view.setPoints(points)
      }

      Prop("strokeWidth") { view: PolylineView, width: Float ->
        view.setStrokeWidth(width)
      }

      // The color stays a nullable string here and is handed to the view as is.
      Prop("strokeColor") { view: PolylineView, color: String? ->
        view.setStrokeColor(color)
      }

      Prop("texture") { view: PolylineView, textureUrl: String? ->
        view.setTexture(textureUrl)
      }

      Prop("dotted") { view: PolylineView, dotted: Boolean ->
        view.setDotted(dotted)
      }

      Prop("geodesic") { view: PolylineView, geodesic: Boolean ->
        view.setGeodesic(geodesic)
      }

      Prop("zIndex") { view: PolylineView, zIndex: Float ->
        view.setZIndex(zIndex)
      }

      Prop("gradient") { view: PolylineView, gradient: Boolean ->
        view.setGradient(gradient)
      }

      Prop("simplificationTolerance") { view: PolylineView, tolerance: Double ->
        view.setSimplificationTolerance(tolerance)
      }
    }
  }
}
