// Stand-in for MapLibre's MapLibreMap, Projection and Style (see org/maplibre/android/MapLibre.kt).
// The camera is kept as data; the projection is Web Mercator (512 px tiles) around the camera target,
// north up, over the view's size.
package org.maplibre.android.maps

import android.graphics.Bitmap
import android.graphics.PointF
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.geometry.VisibleRegion
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.Source
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

/**
 * Holds the camera as plain data that moveCamera replaces whole, with no limit on zoom, where
 * MapLibre clamps zoom between the map's minimum and maximum.
 */
class MapLibreMap internal constructor(private val view: MapView) {
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0, 0.0, 0.0)
    val projection = Projection(this, view)
    var style: Style? = null
        private set
    internal val cliques = ArrayList<OnMapClickListener>()
    internal val cliquesLongos = ArrayList<OnMapLongClickListener>()

    fun moveCamera(u: CameraUpdate) { cameraPosition = u.aplicar(cameraPosition) }
    /** No animation: the camera stands at the end at once. */
    fun animateCamera(u: CameraUpdate, durationMs: Int) = moveCamera(u)
    fun addOnMapClickListener(l: OnMapClickListener) { cliques.add(l) }
    fun addOnMapLongClickListener(l: OnMapLongClickListener) { cliquesLongos.add(l) }

    /** The style "loads" on the next turn of the main loop, unless another one was set before. */
    fun setStyle(uri: String, cb: Style.OnStyleLoaded) {
        val s = Style(uri); style = s
        view.post { if (style === s) cb.onStyleLoaded(s) }
    }

    /** Point features of the layers' sources within 24 px of the screen point. */
    fun queryRenderedFeatures(p: PointF, vararg layerIds: String): List<Feature> = layerIds.flatMap { id ->
        val fonte = style?.getLayer(id)?.let { style?.getSourceAs<GeoJsonSource>(it.sourceId) }
        fonte?.querySourceFeatures(null).orEmpty().filter { f ->
            val g = f.geometry() as? Point ?: return@filter false
            val s = projection.toScreenLocation(LatLng(g.latitude(), g.longitude()))
            hypot((s.x - p.x).toDouble(), (s.y - p.y).toDouble()) <= 24
        }
    }

    fun interface OnMapClickListener { fun onMapClick(point: LatLng): Boolean }
    fun interface OnMapLongClickListener { fun onMapLongClick(point: LatLng): Boolean }
}

class Projection internal constructor(private val mapa: MapLibreMap, private val view: MapView) {
    private fun mundo() = 512.0 * 2.0.pow(mapa.cameraPosition.zoom)
    private fun x(lng: Double) = (lng + 180) / 360 * mundo()
    private fun y(lat: Double) = (1 - ln(tan(PI / 4 + Math.toRadians(lat) / 2)) / PI) / 2 * mundo()
    private fun centro() = mapa.cameraPosition.target ?: LatLng(0.0, 0.0)

    fun toScreenLocation(ll: LatLng): PointF {
        val c = centro()
        return PointF((view.width / 2.0 + x(ll.longitude) - x(c.longitude)).toFloat(),
            (view.height / 2.0 + y(ll.latitude) - y(c.latitude)).toFloat())
    }

    fun fromScreenLocation(p: PointF): LatLng {
        val c = centro()
        val px = x(c.longitude) + p.x - view.width / 2.0
        val py = y(c.latitude) + p.y - view.height / 2.0
        val lat = Math.toDegrees(2 * atan(exp(PI * (1 - 2 * py / mundo()))) - PI / 2)
        return LatLng(lat, px / mundo() * 360 - 180)
    }

    val visibleRegion: VisibleRegion get() {
        val no = fromScreenLocation(PointF(0f, 0f))
        val se = fromScreenLocation(PointF(view.width.toFloat(), view.height.toFloat()))
        // Only the bounds are filled here, taken from the top-left and bottom-right screen
        // corners; MapLibre's VisibleRegion also gives the four corner points.
        return VisibleRegion(LatLngBounds(no.latitude, se.longitude, se.latitude, no.longitude))
    }
}

class Style internal constructor(val uri: String) {
    private val fontes = HashMap<String, Source>()
    private val camadas = LinkedHashMap<String, Layer>()
    private val imagens = HashMap<String, Bitmap>()

    /**
     * A repeated id silently replaces the earlier source, and addLayer does the same for layers,
     * where MapLibre throws on a duplicate id.
     */
    fun addSource(s: Source) { fontes[s.id] = s }
    @Suppress("UNCHECKED_CAST") fun <T : Source> getSourceAs(id: String): T? = fontes[id] as? T
    fun addLayer(l: Layer) { camadas[l.id] = l }
    fun getLayer(id: String): Layer? = camadas[id]
    fun addImage(nome: String, b: Bitmap) { imagens[nome] = b }
    fun getImage(nome: String): Bitmap? = imagens[nome]

    fun interface OnStyleLoaded { fun onStyleLoaded(style: Style) }
}
