package com.renrerix.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.maplibre.android.geometry.LatLng

// Tap no mapa reportando: posta na API e recarrega as camadas
internal suspend fun MapActivity.aoTocarMapaReportar(tipo: String, ll: LatLng) {
    val ok = Api.reportar(tipo, ll.latitude, ll.longitude)
    withContext(Dispatchers.Main) {
        toastar(if (ok) "Reportado! 🙌" else "Falha ao reportar")
        // Layers reload after a failed report too, not only after success.
        recarregarCamadas()
    }
}
