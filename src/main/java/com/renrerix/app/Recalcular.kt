/*
 * Requests a route from the given position to d, then on the main thread makes it the sole route,
 * redraws its line and hands it to navigation.
 */
package com.renrerix.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.maplibre.geojson.Feature

suspend fun recalcular(activity: MapActivity, lat: Double, lng: Double, d: DoubleArray) {
    // d is stored as [lng, lat]
    val nova = Api.rota(lat, lng, d[1], d[0], completa = false)
    withContext(Dispatchers.Main) {
        // A failed request leaves the current route untouched.
        if (nova != null) {
            activity.ultimaRota = nova
            activity.rotasAll.clear(); activity.rotasAll.add(nova); activity.rotaIdx = 0
            activity.src("rota")?.setGeoJson(Feature.fromGeometry(activity.coordsParaLinha(nova.getJSONArray("coords"))))
            activity.nav.aplicarRecalculo(nova)
        }
    }
}
