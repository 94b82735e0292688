package com.renrerix.app

import org.json.JSONObject

suspend fun tratarGeoPendente(
    rot: String?,
    r: JSONObject?,
    activity: MapActivity,
    la: Double,
    ln: Double
) {
    // A given label wins, then rua, or "rua, numero" when numero is non-blank. A blank rua counts
    // as absent.
    val nome = rot ?: r?.let { json ->
        json.optString("rua")?.ifBlank { null }
            ?.let { rua -> val num = json.optString("numero").takeIf { it.isNotBlank() }; if (num != null) "$rua, $num" else rua }
    }
        ?: "Local recebido"
    activity.abrirCard(nome, "Aberto de outro aplicativo", la, ln, null, null)
}
