package com.renrerix.app

import android.widget.EditText
import kotlinx.coroutines.launch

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
