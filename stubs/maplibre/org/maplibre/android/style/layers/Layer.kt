// Stand-in for MapLibre's layers and their properties (see org/maplibre/android/MapLibre.kt): kept as data.
package org.maplibre.android.style.layers

/**
 * Stores properties by name in a map and never draws them, where MapLibre passes them to its
 * renderer.
 */
abstract class Layer(val id: String, val sourceId: String) {
    val propriedades = HashMap<String, Any>()
    fun withProperties(vararg p: PropertyValue) = apply { p.forEach { propriedades[it.name] = it.value } }
}

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId)
class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId)

class PropertyValue(val name: String, val value: Any)

object PropertyFactory {
    @JvmStatic fun lineColor(v: Any) = PropertyValue("line-color", v)
    @JvmStatic fun lineWidth(v: Float) = PropertyValue("line-width", v)
    @JvmStatic fun iconImage(v: Any) = PropertyValue("icon-image", v)
    @JvmStatic fun iconSize(v: Float) = PropertyValue("icon-size", v)
    @JvmStatic fun iconRotate(v: Any) = PropertyValue("icon-rotate", v)
    @JvmStatic fun iconAllowOverlap(v: Boolean) = PropertyValue("icon-allow-overlap", v)
}
