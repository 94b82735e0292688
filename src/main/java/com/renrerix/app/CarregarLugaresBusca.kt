/*
 * Fetches places of one category around a center point, then hands the result to the activity on
 * the main thread.
 */
package com.renrerix.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.maplibre.android.geometry.LatLng

suspend fun carregarLugaresBusca(c: LatLng, cat: String, activity: MapActivity) {
    val res = Api.lugares(c.latitude, c.longitude, cat); withContext(Dispatchers.Main) { activity.setLugares(res) }
}
