/*
 * Appends a route's travel time to one history entry's label, and updates the shown list only
 * while its dialog is still open.
 */
package com.renrerix.app

import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun MapActivity.atualizarRotuloHistorico(
        de: DoubleArray, o: JSONObject, dlg: AlertDialog,
        rotulos: ArrayList<String>, i: Int, rotulo: String, ad: ArrayAdapter<String>
    ) {
        // de is ordered longitude, latitude, hence de[1] before de[0]; no route or a blank time
        // leaves the label untouched.
        val rota = Api.rota(de[1], de[0], o.getDouble("lat"), o.getDouble("lng"), completa = false) ?: return
        val eta = rota.optString("eta_texto")?.takeIf { it.isNotBlank() } ?: return
        withContext(Dispatchers.Main) {
            if (!dlg.isShowing) return@withContext   // usuário já fechou o histórico
            rotulos[i] = "$rotulo  ·  $eta\n${o.optString("nome")}"
            ad.notifyDataSetChanged()
        }
    }
