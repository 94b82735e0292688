package com.renrerix.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun tentarRota(activity: MapActivity, origem: DoubleArray, destino: DoubleArray) {
    // points are stored as [lng, lat]; the route API takes lat first
    val pts = activity.paradas.filterNotNull().map { Pair(it[1], it[0]) }
    val r = Api.rota(origem[1], origem[0], destino[1], destino[0], pts)
    withContext(Dispatchers.Main) {
        // The toast is the only feedback on failure.
        if (r == null) activity.toastar("Sem rota entre os pontos") else activity.setRotas(r)
    }
}
