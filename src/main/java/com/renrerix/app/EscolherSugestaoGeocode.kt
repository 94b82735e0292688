package com.renrerix.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun escolherSugestaoGeocode(nome: String?, num: String, activity: MapActivity, sgg: JSONObject) {
    // Localiza pelo nome e número; sem resultado, usa a posição da própria sugestão.
    val ln = nome
    // nome must be non-null here, or this throws before any request.
    val resGeo = Api.geocode(ln!!, num)
    withContext(Dispatchers.Main) {
        // Without a geocode match, the suggestion's own lat/lng is used; optDouble gives NaN if
        // missing.
        if (resGeo != null) activity.abrirCard(
            activity.nomeCurto(resGeo.optString("label"), ln!!),
            "Endereço",
            resGeo.getDouble("lat"),
            resGeo.getDouble("lng"),
            null,
            null,
        )
        else activity.abrirCard(ln!!, "Endereço", sgg.optDouble("lat"), sgg.optDouble("lng"), null, null)
    }
}
