/*
 * Reverse-geocodes a tapped point and, only if a result and a non-blank address come back, adds it
 * to history and writes it into the route box field tagged hintAlvo; a failed lookup does nothing.
 */
package com.renrerix.app

import android.widget.EditText
import android.widget.LinearLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.maplibre.android.geometry.LatLng

// Tap no mapa preenchendo origem/destino da rota (campo achado pela tag hintAlvo)
internal suspend fun MapActivity.aoTocarMapaEndereco(ll: LatLng, hintAlvo: String?) {
    val r = Api.reverse(ll.latitude, ll.longitude)
    if (r != null) withContext(Dispatchers.Main) {
        // Without a street, falls back to the label's text before its first comma.
        val rua = r.optString("rua").ifBlank { r.optString("label").split(",").firstOrNull() ?: "" }
        val f = rua + (if (r.optString("numero").isNotBlank() && !r.isNull("numero")) ", " + r.optString("numero") else "")
        if (f.isNotBlank()) {
            histAdd(f, ll.latitude, ll.longitude)            // alimenta o histórico
            hintAlvo?.let { (v(R.id.rotaBox) as LinearLayout).findViewWithTag<EditText>(it)?.setText(f) }
        }
    }
}
