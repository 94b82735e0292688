/*
 * Keeps app-wide settings in a singleton whose fields start with built-in values and are
 * overwritten in place by aplicar. carregar must run first. It stores the application context,
 * applies the JSON cached in SharedPreferences, then fetches the remote JSON, applies it and
 * caches the raw text. Fields are @Volatile, so other threads see each new assignment.
 */
package com.renrerix.app

import android.content.Context
import org.json.JSONObject
import java.net.URL

/**
 * Config remota: tudo que é ajustável (chave, cidade, cores, centro,
 * parâmetros de navegação, categorias do "bem ao lado", relatos) lido de um JSON
 * remoto e guardado nas preferências. Fallback local embutido pro app funcionar
 * offline/na primeira abertura.
 */
object Cfg {
    private const val URL_CFG = "https://cfg-host.example/app-config.json"
    /**
     * SharedPreferences file name; the raw JSON text is stored under the key "cfg".
     */
    private const val PREFS = "renrerix"

    // Defaults (usados até a config remota ou a cópia salva serem aplicadas)
    @Volatile var api = "https://cfg-host.example"
    @Volatile var token = ""
    @Volatile var cidade = "Blumenau"
    @Volatile var uf = "SC"
    @Volatile var skinPadrao = "light"
    /**
     * aplicar replaces this whole map rather than merging, so a remote "estilos" with one entry
     * drops the other skins.
     */
    @Volatile var estilos = mapOf(
        "light"   to "https://cfg-host.example/appstyles/light.json",
        "dark"    to "https://cfg-host.example/appstyles/dark.json",
        "cartoon" to "https://cfg-host.example/appstyles/cartoon.json",
    )
    @Volatile var centroLat = -26.9050; @Volatile var centroLng = -49.0660; @Volatile var centroZoom = 14.0
    @Volatile var navZoom = 18.3; @Volatile var navPitch = 62.0; @Volatile var giroGps = 280.0
    @Volatile var snapM = 60.0; @Volatile var recalcM = 70.0
    @Volatile var setaSz = 0.52; @Volatile var carroSz = 0.64; @Volatile var rotaPx = 12.0; @Volatile var alvoM = 62.0
    /**
     * These are positional triples; aplicar reads each entry as a three-element JSON array in this
     * same order.
     */
    @Volatile var categorias = listOf(
        Triple("Postos","Posto","⛽"), Triple("Farmácias","Farmácia","💊"),
        Triple("Hospitais","Hospital","🏥"), Triple("Restaurantes","Restaurante","🍽️"),
        Triple("Mercados","Supermercado","🛒"), Triple("Bancos","Banco","🏦"),
        Triple("Padarias","Padaria","🥖"), Triple("Hotéis","Hotel","🏨"),
        Triple("Escolas","Escola","🏫"), Triple("Praças","Praça/Parque","🌳")
    )
    /**
     * Same positional triple shape as categorias, filled from the "reports" array.
     */
    @Volatile var reports = listOf(
        Triple("acidente","💥","Acidente"), Triple("transito","🚗","Trânsito"),
        Triple("blitz","🚓","Blitz"), Triple("buraco","🕳️","Buraco"),
        Triple("alagamento","🌊","Alagamento"), Triple("obra","🚧","Obra"),
        Triple("perigo","⚠️","Perigo"), Triple("objeto","📦","Objeto")
    )
    // Splash (textos)
    @Volatile var splashTitulo = "RenreRix"
    @Volatile var splashSub = "O mapa inteligente, 100% brasileiro."
    @Volatile var splashBotao = "Explorar o mapa"

    /**
     * Only the application context is kept, so this static field does not hold an Activity alive.
     */
    @Volatile var ctxApp: Context? = null

    /**
     * The network call blocks for up to a 6 s connect timeout plus a 6 s timeout per read. On the
     * Android main thread it throws NetworkOnMainThreadException, which runCatching swallows,
     * leaving only the cached config applied.
     */
    fun carregar(ctx: Context) {
        ctxApp = ctx.applicationContext
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Aplica primeiro a última config salva, depois tenta a remota
        prefs.getString("cfg", null)?.let { runCatching { aplicar(JSONObject(it)) } }
        runCatching {
            val json = URL(URL_CFG).openConnection().apply {
                connectTimeout = 6000; readTimeout = 6000
            }.inputStream.bufferedReader().use { it.readText() }
            aplicar(JSONObject(json))
            // The text is saved only after aplicar returns. JSON that throws is never cached,
            // though fields set before the throw keep their new values.
            prefs.edit().putString("cfg", json).apply()
        }
    }

    /**
     * Every key is optional: each opt* call falls back to the current value, so absent keys keep
     * defaults or earlier values.
     */
    private fun aplicar(j: JSONObject) {
        api = j.optString("api", api).trimEnd('/')
        token = j.optString("token", token)
        cidade = j.optString("cidade", cidade)
        uf = j.optString("uf", uf)
        skinPadrao = j.optString("skin_padrao", skinPadrao)
        j.optJSONObject("estilos")?.let { o ->
            val m = HashMap<String, String>()
            for (k in o.keys()) m[k] = o.getString(k)
            // An empty object keeps the existing map.
            if (m.isNotEmpty()) estilos = m
        }
        j.optJSONObject("centro")?.let {
            centroLat = it.optDouble("lat", centroLat); centroLng = it.optDouble("lng", centroLng)
            centroZoom = it.optDouble("zoom", centroZoom)
        }
        j.optJSONObject("nav")?.let {
            navZoom = it.optDouble("zoom", navZoom); navPitch = it.optDouble("pitch", navPitch)
            giroGps = it.optDouble("giro_gps", giroGps)
            snapM = it.optDouble("snap_m", snapM); recalcM = it.optDouble("recalc_m", recalcM)
            setaSz = it.optDouble("seta_sz", setaSz); carroSz = it.optDouble("carro_sz", carroSz)
            rotaPx = it.optDouble("rota_px", rotaPx); alvoM = it.optDouble("alvo_m", alvoM)
        }
        j.optJSONArray("categorias")?.let { a ->
            val l = ArrayList<Triple<String,String,String>>()
            // Each entry must be an array of at least three strings. A missing or shorter entry
            // makes getJSONArray or getString throw, which aborts aplicar here.
            for (i in 0 until a.length()) { val o = a.getJSONArray(i); l.add(Triple(o.getString(0), o.getString(1), o.getString(2))) }
            if (l.isNotEmpty()) categorias = l
        }
        j.optJSONArray("reports")?.let { a ->
            val l = ArrayList<Triple<String,String,String>>()
            for (i in 0 until a.length()) { val o = a.getJSONArray(i); l.add(Triple(o.getString(0), o.getString(1), o.getString(2))) }
            if (l.isNotEmpty()) reports = l
        }
        // Splash texts are read only from a nested "textos" object, never from top-level keys.
        j.optJSONObject("textos")?.let {
            splashTitulo = it.optString("splash_titulo", splashTitulo)
            splashSub = it.optString("splash_sub", splashSub)
            splashBotao = it.optString("splash_botao", splashBotao)
        }
    }
}
