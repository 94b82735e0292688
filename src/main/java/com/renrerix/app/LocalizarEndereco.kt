/*
 * Reverse-geocodes a point and opens its card, titled by the street name or a fixed fallback text.
 */
package com.renrerix.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MapActivity.localizarEndereco(lat: Double, lng: Double) {
        val r = Api.reverse(lat, lng)
        withContext(Dispatchers.Main) {
            val rua = r?.optString("rua")?.takeIf { it.isNotBlank() } ?: "Minha localização"
            abrirCard(rua, "Você está aqui", lat, lng, null, null, false)
        }
    }
