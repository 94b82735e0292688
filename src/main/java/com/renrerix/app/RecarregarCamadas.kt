/*
 * Refreshes the incident, alert and place map sources from already fetched data, clearing the
 * alert or place layer when nothing is given for it.
 */
package com.renrerix.app

import org.json.JSONArray
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

suspend fun recarregarCamadas(activity: MapActivity, fs: ArrayList<Feature>, alerts: JSONArray?, todos: JSONArray?) {
    activity.src("incidentes")?.setGeoJson(FeatureCollection.fromFeatures(fs))
    if (alerts != null) {
        val afs = ArrayList<Feature>()
        for (i in 0 until alerts.length()) {
            val a = alerts.getJSONObject(i)
            // Each alert type maps to a marker emoji, and unknown or missing types fall back to
            // the traffic light.
            val emo = when (a.optString("tipo")) { "radar" -> "📷"; "lombada" -> "🚧"; else -> "🚦" }
            val f = Feature.fromGeometry(Point.fromLngLat(a.getDouble("lng"), a.getDouble("lat")))
            f.addStringProperty("emo", "e-$emo"); afs.add(f)
        }
        activity.src("alertas")?.setGeoJson(FeatureCollection.fromFeatures(afs))
    } else activity.src("alertas")?.setGeoJson(activity.fcVazio())
    when {
        // An active category takes precedence over the supplied place list and is reloaded
        // instead.
        activity.catAtiva != null -> activity.carregarLugares(activity.catAtiva!!)
        todos != null -> activity.setLugares(todos)
        else -> activity.src("lugares")?.setGeoJson(activity.fcVazio())
    }
}
