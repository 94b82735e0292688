/*
 * Fetches a route to a chosen place, then on the main thread either reports failure on the card or
 * loads the main route and its alternatives, drawing them and filling the card with summary and
 * actions.
 */
package com.renrerix.app

import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun rotaAerea(activity: MapActivity, oLat: Double, oLng: Double, lat: Double, lng: Double, nome: String, site: String, tel: String) {
    val r = Api.rota(oLat, oLng, lat, lng)
    withContext(Dispatchers.Main) {
        if (r == null) {
            (activity.v(R.id.cardMeta) as TextView).text = "Não achei rota até aqui"
            activity.toastar("Sem rota até aqui")
            return@withContext
        }
        activity.rotasAll.clear(); activity.rotasAll.add(r)
        r.optJSONArray("alternativas")?.let { alts ->
            for (i in 0 until alts.length()) activity.rotasAll.add(alts.getJSONObject(i))
        }
        // Index 0 is the main route, added before any alternatives.
        activity.rotaIdx = 0; activity.ultimaRota = r
        activity.desenharRotas(false); activity.desenharPins()
        activity.resumoNoCard(r)
        activity.montarAcoesCard(nome, lat, lng, site, tel, true)
    }
}
