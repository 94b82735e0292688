/*
 * Runs the reverse lookup for the coordinates on the caller's dispatcher, then passes the result
 * to tratarGeoPendente on Main.
 */
package com.renrerix.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reverso do destino aberto por geo (off-loop). */
internal suspend fun MapActivity.geoPendenteReverso(rotulo: String?, lat: Double, lng: Double) {
    val objeto = Api.reverse(lat, lng)
    // Runs only after the lookup returns and also passes the original coordinates along.
    withContext(Dispatchers.Main) { tratarGeoPendente(rotulo, objeto, this@geoPendenteReverso, lat, lng) }
}
