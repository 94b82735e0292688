// Stand-in for MapLibre's camera types (see org/maplibre/android/MapLibre.kt).
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

/**
 * Holds the camera as four plain values; MapLibre's CameraPosition also carries padding, which
 * this stub leaves out.
 */
class CameraPosition(@JvmField val target: LatLng?, @JvmField val zoom: Double, @JvmField val tilt: Double, @JvmField val bearing: Double) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0; private var tilt = 0.0; private var bearing = 0.0
        fun target(t: LatLng?) = apply { target = t }
        fun zoom(z: Double) = apply { zoom = z }
        fun tilt(t: Double) = apply { tilt = t }
        fun bearing(b: Double) = apply { bearing = b }
        fun build() = CameraPosition(target, zoom, tilt, bearing)
    }
}

/** A camera change: gives the position that follows the current one. */
class CameraUpdate internal constructor(internal val aplicar: (CameraPosition) -> CameraPosition)

object CameraUpdateFactory {
    @JvmStatic fun newCameraPosition(p: CameraPosition) = CameraUpdate { p }
    @JvmStatic fun newLatLngZoom(ll: LatLng, zoom: Double) = CameraUpdate { CameraPosition(ll, zoom, it.tilt, it.bearing) }
}
