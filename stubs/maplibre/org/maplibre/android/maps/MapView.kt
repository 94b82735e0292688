// Stand-in for MapLibre's MapView (see org/maplibre/android/MapLibre.kt): a plain View that hands out
// its MapLibreMap and turns a tap or a long press into the map's click and long-click listeners.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.PointF
import android.os.Bundle
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.FrameLayout

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val mapa = MapLibreMap(this)
    private val gestos = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val ll = mapa.projection.fromScreenLocation(PointF(e.x, e.y))
            mapa.cliques.forEach { it.onMapClick(ll) }; return true
        }
        override fun onLongPress(e: MotionEvent) {
            val ll = mapa.projection.fromScreenLocation(PointF(e.x, e.y))
            mapa.cliquesLongos.forEach { it.onMapLongClick(ll) }
        }
    })

    fun getMapAsync(cb: OnMapReadyCallback) { post { cb.onMapReady(mapa) } }
    override fun onTouchEvent(e: MotionEvent) = gestos.onTouchEvent(e)

    fun onCreate(s: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}
}

fun interface OnMapReadyCallback { fun onMapReady(map: MapLibreMap) }
