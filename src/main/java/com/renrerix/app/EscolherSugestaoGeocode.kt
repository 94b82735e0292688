package com.renrerix.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun escolherSugestaoGeocode(nome: String?, num: String, activity: MapActivity, sugestao: JSONObject) {
    // Localiza pelo nome e número; sem resultado, usa a posição da própria sugestão.
    // nome must be non-null here, or this throws before any request.
    val resGeo = Api.geocode(nome!!, num)
    withContext(Dispatchers.Main) {
        // Without a geocode match, the suggestion's own lat/lng is used; optDouble gives NaN if
        // missing.
        if (resGeo != null) activity.abrirCard(
            activity.nomeCurto(resGeo.optString("label"), nome),
            "Endereço",
            resGeo.getDouble("lat"),
            resGeo.getDouble("lng"),
            null,
            null,
        )
        else activity.abrirCard(nome, "Endereço", sugestao.optDouble("lat"), sugestao.optDouble("lng"), null, null)
    }
}
