package com.renrerix.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Geocodifica o endereço e, se achar, entrega as coordenadas pra aoEscolher; senão avisa
internal suspend fun MapActivity.abrirPainelRotaGeocode(end: String, num: String, aoEscolher: (DoubleArray) -> Unit) {
    // A null result means no match, so only the toast is shown.
    val r = Api.geocode(end, num)
    withContext(Dispatchers.Main) {
        // Coordinates are passed longitude first, then latitude.
        if (r != null) aoEscolher(doubleArrayOf(r.getDouble("lng"), r.getDouble("lat")))
        else toastar("Não achei esse endereço")
    }
}
