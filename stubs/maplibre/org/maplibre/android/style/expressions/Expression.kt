// Stand-in for MapLibre's style expressions (see org/maplibre/android/MapLibre.kt): kept as data.
package org.maplibre.android.style.expressions

class Expression(val operador: String, vararg val args: Any) {
    companion object {
        @JvmStatic fun get(chave: String) = Expression("get", chave)
        @JvmStatic fun literal(v: Any) = Expression("literal", v)
        @JvmStatic fun switchCase(vararg e: Expression) = Expression("case", *e)
    }
}
