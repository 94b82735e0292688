// Stand-in for MapLibre's geometry types (see org/maplibre/android/MapLibre.kt).
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)

class LatLngBounds(val latNorth: Double, val lonEast: Double, val latSouth: Double, val lonWest: Double)

class VisibleRegion(@JvmField val latLngBounds: LatLngBounds)
