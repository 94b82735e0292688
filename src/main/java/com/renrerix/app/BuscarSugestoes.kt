/*
 * Fetches suggestions for a query after a short delay and shows them on the main thread.
 */
package com.renrerix.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun MapActivity.buscarSugestoes(q: String) {
        delay(220)  // debounce
        val arr = Api.suggest(q)
        withContext(Dispatchers.Main) { mostrarSugestoes(arr, q) }
    }
