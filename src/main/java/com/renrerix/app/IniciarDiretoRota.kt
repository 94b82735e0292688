/*
 * Requests a route between two points and, on the main thread, stores it, hides the place card and
 * starts navigation after 1500 ms.
 */
package com.renrerix.app

import android.view.View
import android.widget.LinearLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun iniciarDiretoRota(
    oLat: Double, oLng: Double,
    lat: Double, lng: Double,
    activity: MapActivity,
) {
    val r = Api.rota(oLat, oLng, lat, lng); withContext(Dispatchers.Main) {
        // A null route ends here with a toast, so the card and navigation stay untouched.
        if (r == null) { activity.toastar("Sem rota até aqui"); return@withContext }
        activity.setRotas(r)
        activity.v<LinearLayout>(R.id.cardLugar).visibility = View.GONE
        activity.mapView.postDelayed({ activity.iniciarNavegacao() }, 1500)
    }
}
