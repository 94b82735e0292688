/*
 * Wraps the app's JSON backend over HttpURLConnection. Each public call builds a path or JSON body
 * from its arguments and the city settings in Cfg, then goes through http, which calls bruto and,
 * after a 401, reloads Cfg once and repeats the request. Every failure comes back as null or an
 * empty JSONArray, never as an exception. parseEnd only splits address text and makes no network
 * call.
 */
package com.renrerix.app

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

object Api {
    // true depois de um 401: na falha seguinte a config é recarregada e a
    // requisição é repetida uma vez
    @Volatile private var precisaRecarregarToken = false

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * Retries at most once, because the flag is cleared before the second bruto call. Without a
     * Cfg.ctxApp it returns null and does not retry.
     */
    private fun http(metodo: String, caminho: String, corpo: JSONObject? = null): JSONObject? {
        val r = bruto(metodo, caminho, corpo)
        if (r == null && precisaRecarregarToken) {
            precisaRecarregarToken = false
            val app = Cfg.ctxApp ?: return null
            Cfg.carregar(app)
            Log.w("RenreRixApi", "401 -> config recarregada (token ${if (Cfg.token.isBlank()) "AINDA VAZIO" else "len=${Cfg.token.length}"}), repetindo $caminho")
            return bruto(metodo, caminho, corpo)
        }
        return r
    }

    private fun bruto(metodo: String, caminho: String, corpo: JSONObject? = null): JSONObject? {
        return try {
            // The path is appended to Cfg.api unchanged, so callers must already have encoded any
            // query values in it.
            val c = URL(Cfg.api + caminho).openConnection() as HttpURLConnection
            c.requestMethod = metodo
            c.connectTimeout = 8000; c.readTimeout = 12000
            c.setRequestProperty("Authorization", "Bearer ${Cfg.token}")
            if (corpo != null) {
                c.setRequestProperty("Content-Type", "application/json")
                c.doOutput = true
                // Kotlin's toByteArray defaults to UTF-8, which matches the Content-Type set just
                // above.
                c.outputStream.use { it.write(corpo.toString().toByteArray()) }
            }
            val code = c.responseCode
            // errorStream can be null on some failures, which leaves txt null and is logged as
            // resp=null.
            val txt = (if (code in 200..299) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }
            // A 2xx response whose body is not a JSON object throws in the JSONObject constructor.
            // The catch below turns that into null.
            if (code in 200..299 && txt != null) {
                JSONObject(txt)
            } else {
                // Only 401 arms the reload-and-retry in http; every other status just yields null.
                if (code == 401) precisaRecarregarToken = true
                Log.w("RenreRixApi", "$metodo $caminho -> HTTP $code (token ${if (Cfg.token.isBlank()) "VAZIO" else "len=${Cfg.token.length}"}) resp=${txt?.take(160)}")
                null
            }
        } catch (e: Throwable) {
            Log.w("RenreRixApi", "$metodo $caminho -> ${e.javaClass.simpleName}: ${e.message} (api=${Cfg.api}, token ${if (Cfg.token.isBlank()) "VAZIO" else "len=${Cfg.token.length}"})")
            null
        }
    }

    fun suggest(q: String): JSONArray {
        val r = http("GET", "/v1/suggest?q=${enc(q)}&cidade=${enc(Cfg.cidade)}&limit=6")
        return r?.optJSONArray("sugestoes") ?: JSONArray()
    }

    // separa "rua, número" -> (logradouro, numero)
    fun parseEnd(txt: String): Pair<String, String?> {
        // The last run of digits is taken as the number. For example, "Rua A, 123" gives n "123"
        // at index 7. The rebuilt text "Rua A,  " is collapsed and trimmed of spaces and commas to
        // "Rua A", so the result is ("Rua A", "123").
        val ms = Regex("\\d{1,6}").findAll(txt).toList()
        if (ms.isEmpty()) return txt.trim() to null
        val n = ms.last().value
        val i = txt.lastIndexOf(n)
        val log = (txt.substring(0, i) + " " + txt.substring(i + n.length))
            .replace(Regex("\\s{2,}"), " ").replace(Regex("\\s+,"), ",").trim(' ', ',')
        // Input that is only a number, such as "123", leaves log blank and returns ("123", null).
        return if (log.isBlank()) txt.trim() to null else log to n
    }

    fun geocode(endereco: String, numero: String? = null): JSONObject? {
        val body = JSONObject().put("endereco", endereco).put("cidade", Cfg.cidade).put("uf", Cfg.uf)
        if (!numero.isNullOrBlank()) body.put("numero", numero)
        // A reply without ok true is treated the same as a failed request.
        return http("POST", "/v1/geocode", body)?.takeIf { it.optBoolean("ok") }
    }

    fun reverse(lat: Double, lng: Double): JSONObject? =
        http("GET", "/v1/reverse?lat=$lat&lng=$lng")?.takeIf { it.optBoolean("ok") }

    fun rota(oLat: Double, oLng: Double, dLat: Double, dLng: Double,
             paradas: List<Pair<Double, Double>> = emptyList(),
             completa: Boolean = true): JSONObject? {
        val b = JSONObject()
            .put("origem", JSONObject().put("lat", oLat).put("lng", oLng))
            .put("destino", JSONObject().put("lat", dLat).put("lng", dLng))
        if (paradas.isNotEmpty()) {
            val arr = JSONArray()
            // Stops are sent in list order.
            paradas.forEach { (plat, plng) -> arr.put(JSONObject().put("lat", plat).put("lng", plng)) }
            b.put("paradas", arr)
        }
        // completa pede alternativas, passos e alertas; senão só passos
        if (completa) b.put("alternativas", true).put("passos", true).put("alertas", true)
        else b.put("passos", true)
        return http("POST", "/v1/route", b)?.takeIf { it.optBoolean("ok") }
    }

    fun lugares(lat: Double, lng: Double, cat: String?, raio: Int = 4000): JSONArray {
        // The cat parameter is added only when it is non-blank, and it is URL-encoded.
        val r = http("GET", "/v1/lugares?lat=$lat&lng=$lng&raio=$raio&limit=160${if (!cat.isNullOrBlank()) "&cat=${enc(cat)}" else ""}")
        return r?.optJSONArray("lugares") ?: JSONArray()
    }

    fun alertas(bbox: String): JSONArray {
        // bbox is encoded as one opaque string, so its format is up to the caller.
        val r = http("GET", "/v1/alertas?bbox=${enc(bbox)}&limit=800")
        return r?.optJSONArray("alertas") ?: JSONArray()
    }

    fun incidentes(bbox: String): JSONArray {
        val r = http("GET", "/v1/incidentes?bbox=${enc(bbox)}")
        return r?.optJSONArray("incidentes") ?: JSONArray()
    }

    fun reportar(tipo: String, lat: Double, lng: Double): Boolean {
        val r = http("POST", "/v1/reportar", JSONObject().put("tipo", tipo).put("lat", lat).put("lng", lng))
        // Returns true only when the server answers ok true. A network error or a missing flag
        // both give false.
        return r != null && r.optBoolean("ok")
    }
}
