/*
 * Reverse-geocodes a long-pressed point off the main thread, then on the main thread builds an
 * address line and a neighbourhood/city line, each with a fallback text, and opens the card at
 * that point.
 */
package com.renrerix.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.maplibre.android.geometry.LatLng

// Toque longo no mapa: identifica o lugar e mostra o card
internal suspend fun MapActivity.aoSegurarMapaCard(ll: LatLng) {
    val r = Api.reverse(ll.latitude, ll.longitude)
    withContext(Dispatchers.Main) {
        val rua = r?.optString("rua")?.takeIf { it.isNotBlank() } ?: "Local marcado"
        val numero = r?.optString("numero") ?: ""
        // The literal "null" check covers a JSON null that optString returns as text, so a street
        // "Av X" with numero "null" stays just "Av X".
        val endereco = if (numero.isNotBlank() && numero != "null") "$rua, $numero" else rua
        val bairro = r?.optString("bairro")?.takeIf { it.isNotBlank() }
        val cidade = r?.optString("cidade")?.takeIf { it.isNotBlank() }
        val detalhe = listOfNotNull(bairro, cidade).joinToString(" — ").ifBlank { "Ponto no mapa" }
        abrirCard(endereco, detalhe, ll.latitude, ll.longitude, null, null)
    }
}
