/*
 * Fetches a route to a point and adds its car time, plus distance when positive, to the card's
 * meta line.
 */
package com.renrerix.app

import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MapActivity.previaTempoCarro(
        de: DoubleArray, lat: Double, lng: Double, geracao: Int, metaBase: String
    ) {
        val r = Api.rota(de[1], de[0], lat, lng, completa = false)
        withContext(Dispatchers.Main) {
            // geracao is captured when the request starts; a mismatch means a newer card opened,
            // so this late result is dropped.
            if (geracao != geracaoCard) return@withContext        // card já trocou de local
            val eta = r?.optString("eta_texto")
            if (eta.isNullOrBlank()) return@withContext
            val dist = r!!.optDouble("distancia_m", 0.0)
            val aba = "🚗 $eta" + (if (dist > 0) "  ·  " + Nav.metros(dist) else "")
            (v(R.id.cardMeta) as TextView).text =
                if (metaBase.isNotBlank()) "$metaBase  ·  $aba" else aba
        }
    }
