package com.renrerix.app

import android.widget.EditText
import kotlinx.coroutines.launch
import org.json.JSONObject

suspend fun tratarGeoPendente(
    rotulo: String?,
    r: JSONObject?,
    activity: MapActivity,
    lat: Double,
    lng: Double
) {
    // A given label wins, then rua, or "rua, numero" when numero is non-blank and not null. A blank
    // rua counts as absent.
    val nome = rotulo ?: r?.let { json ->
        json.optString("rua")?.ifBlank { null }
            ?.let { rua -> val num = json.optString("numero").takeIf { it.isNotBlank() && !json.isNull("numero") }; if (num != null) "$rua, $num" else rua }
    }
        ?: "Local recebido"
    activity.abrirCard(nome, "Aberto de outro aplicativo", lat, lng, null, null)
}

/**
 * Consome o destino de um geo: com coordenadas (lat não NaN) voa até elas e resolve
 * nome + endereço via reverso, off-loop; sem coordenadas, o texto cai na busca.
 */
internal fun MapActivity.tratarGeoPendenteResolvido(lat: Double, lng: Double, rotulo: String?, texto: String?) {
    // NaN latitude with null text does nothing.
    when {
        // NaN latitude means no coordinates; coordinates win over text.
        !lat.isNaN() -> {
            voarPara(lat, lng, 17.0)
            io.launch { geoPendenteReverso(rotulo, lat, lng) }
        }
        texto != null -> {
            (v(R.id.campoBusca) as EditText).setText(texto)
            buscarTexto(texto)
        }
    }
}
