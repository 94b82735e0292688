// Stand-in for MapLibre's Android map SDK (org.maplibre.android), whose native renderer can't run here.
// Written from the app's calls, with only the members it uses. It keeps the camera, styles, sources,
// layers and images as plain data and draws nothing.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor() {
    companion object {
        private val instancia = MapLibre()
        @JvmStatic fun getInstance(context: Context): MapLibre = instancia
    }
}
