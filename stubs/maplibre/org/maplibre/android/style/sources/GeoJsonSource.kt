// Stand-in for MapLibre's sources (see org/maplibre/android/MapLibre.kt): keeps the GeoJSON last set,
// so a run can read what the map would show.
package org.maplibre.android.style.sources

import org.maplibre.android.style.expressions.Expression
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection

abstract class Source(val id: String)

class GeoJsonSource(id: String, private var dados: FeatureCollection? = null) : Source(id) {
    fun setGeoJson(f: Feature) { dados = FeatureCollection.fromFeature(f) }
    fun setGeoJson(fc: FeatureCollection) { dados = fc }
    /** Every feature held; the filter is not applied. */
    fun querySourceFeatures(filter: Expression?): List<Feature> = dados?.features().orEmpty()
}
