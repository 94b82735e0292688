/*
 * Geocodes the typed street and number, then on the main thread shows a toast if nothing matched
 * or opens an address card.
 */
package com.renrerix.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun buscarTextoGeocode(end: String, num: String, activity: MapActivity, txt: String) {
    val g = Api.geocode(end, num); withContext(Dispatchers.Main) {
        if (g == null) { activity.toastar("Não localizei — tente escolher uma sugestão") }
        else activity.abrirCard(activity.nomeCurto(g.optString("label"), txt), "Endereço", g.getDouble("lat"), g.getDouble("lng"), null, null)
    }
}
