// Stand-in for the app's API server (Cfg.api + /v1/…), which can't be reached here. Written from
// Api.kt's calls and what the app reads of the replies; it does the work for real on a small street
// graph of central Blumenau (blumenau.json beside this file): search, geocoding, reverse geocoding,
// routes (Dijkstra by travel time), places, alerts and reported incidents. JDK HTTP server on 127.0.0.1.
package com.renrerix.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer
import java.util.PriorityQueue
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt

class ServidorApi(private val token: String, dados: File = File("stubs/api/blumenau.json"), porta: Int = 0) {
    private class Rua(val nome: String, val bairro: String, val de: Int, val ate: Int, val ms: Double, val pts: List<DoubleArray>)
    private class Aresta(val a: String, val b: String, val rua: Int, val len: Double) { val seg get() = rua to setOf(a, b) }
    private class Proj(val aresta: Aresta, val t: Double, val pt: DoubleArray, val dist: Double)
    // um caminho: pontos [lat, lng], a rua de cada trecho e as arestas usadas
    private class Caminho(val pts: List<DoubleArray>, val ruas: List<Int>, val arestas: Set<Pair<Int, Set<String>>>)

    private val d = JSONObject(dados.readText())
    private val cidade = d.getString("cidade")
    private val uf = d.getString("uf")
    private val nos = HashMap<String, DoubleArray>().apply {
        val o = d.getJSONObject("nos"); for (k in o.keys()) put(k, o.getJSONArray(k).let { doubleArrayOf(it.getDouble(0), it.getDouble(1)) })
    }
    private val ruasNos = ArrayList<List<String>>()
    private val ruas = (0 until d.getJSONArray("ruas").length()).map { i ->
        val r = d.getJSONArray("ruas").getJSONObject(i)
        val ids = (0 until r.getJSONArray("nos").length()).map { r.getJSONArray("nos").getString(it) }
        ruasNos.add(ids)
        Rua(r.getString("nome"), r.getString("bairro"), r.optInt("de"), r.optInt("ate"), r.getDouble("kmh") / 3.6, ids.map { nos[it]!! })
    }
    private val arestas = ruasNos.flatMapIndexed { i, ids -> ids.zipWithNext { a, b -> Aresta(a, b, i, dist(nos[a]!!, nos[b]!!)) } }
    private val vizinhos = HashMap<String, ArrayList<Aresta>>().apply {
        for (e in arestas) { getOrPut(e.a) { ArrayList() }.add(e); getOrPut(e.b) { ArrayList() }.add(e) }
    }
    private val incidentes = JSONArray()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", porta), 0)
    val porta: Int get() = http.address.port

    init {
        http.createContext("/v1/") { ex -> ex.use { responder(it) } }
        http.start()
    }

    fun parar() = http.stop(0)

    private fun responder(ex: HttpExchange) {
        val q = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val corpo = ex.requestBody.bufferedReader().readText().ifBlank { "{}" }.let { JSONObject(it) }
        val (codigo, r) = when {
            ex.requestHeaders.getFirst("Authorization") != "Bearer $token" -> 401 to JSONObject().put("erro", "token")
            else -> when (ex.requestURI.path) {
                "/v1/suggest" -> 200 to JSONObject().put("sugestoes", sugerir(q["q"] ?: "", q["limit"]?.toInt() ?: 6))
                "/v1/geocode" -> 200 to geocodificar(corpo.optString("endereco"), corpo.optString("numero"))
                "/v1/reverse" -> 200 to reverso(q.getValue("lat").toDouble(), q.getValue("lng").toDouble())
                "/v1/route" -> 200 to rota(corpo)
                "/v1/lugares" -> 200 to JSONObject().put("lugares", lugares(q))
                "/v1/alertas" -> 200 to JSONObject().put("alertas", naCaixa(d.getJSONArray("alertas"), q.getValue("bbox")))
                "/v1/incidentes" -> 200 to JSONObject().put("incidentes", synchronized(incidentes) { naCaixa(incidentes, q.getValue("bbox")) })
                "/v1/reportar" -> {
                    synchronized(incidentes) { incidentes.put(JSONObject().put("tipo", corpo.getString("tipo")).put("lat", corpo.getDouble("lat")).put("lng", corpo.getDouble("lng"))) }
                    200 to JSONObject().put("ok", true)
                }
                else -> 404 to JSONObject().put("erro", "caminho")
            }
        }
        val b = r.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(codigo, b.size.toLong())
        ex.responseBody.write(b)
    }

    // ---------- busca ----------
    private fun norm(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase()
    private fun palavras(s: String) = norm(s).split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotBlank() && !it.all(Char::isDigit) }
    private fun casa(nome: String, ps: List<String>) = ps.isNotEmpty() && ps.all { it in norm(nome) }

    private fun sugerir(q: String, limite: Int): JSONArray {
        val ps = palavras(q)
        val out = JSONArray()
        for (r in ruas.filter { casa(it.nome, ps) }) {
            val m = pontoNaRua(r, 0.5)
            out.put(JSONObject().put("nome", r.nome).put("lat", m[0]).put("lng", m[1]))
        }
        val ls = d.getJSONArray("lugares")
        for (i in 0 until ls.length()) ls.getJSONObject(i).takeIf { casa(it.getString("nome"), ps) }?.let {
            out.put(JSONObject().put("nome", it.getString("nome")).put("lat", it.getDouble("lat")).put("lng", it.getDouble("lng")))
        }
        return JSONArray((0 until minOf(limite, out.length())).map { out.get(it) })
    }

    private fun rotulo(r: Rua, num: Int?) = r.nome + (num?.let { ", $it" } ?: "") + " - ${r.bairro}, $cidade - $uf"

    private fun geocodificar(endereco: String, numero: String): JSONObject {
        val r = ruas.firstOrNull { casa(it.nome, palavras(endereco)) } ?: return JSONObject().put("ok", false)
        val n = numero.toIntOrNull()?.takeIf { r.ate > 0 }       // ate 0: rua sem numeração (ponte)
        val p = pontoNaRua(r, if (n == null) 0.5 else ((n - r.de).toDouble() / (r.ate - r.de)).coerceIn(0.0, 1.0))
        return JSONObject().put("ok", true).put("lat", p[0]).put("lng", p[1]).put("label", rotulo(r, n))
    }

    private fun reverso(lat: Double, lng: Double): JSONObject {
        val p = projetar(doubleArrayOf(lat, lng)).takeIf { it.dist <= 100 } ?: return JSONObject().put("ok", false)
        val r = ruas[p.aresta.rua]
        val ids = ruasNos[p.aresta.rua]
        // fração ao longo da rua inteira: até o início da aresta, mais o trecho projetado
        var ate = 0.0
        for (k in 0 until ids.size - 1) { if (ids[k] == p.aresta.a) break; ate += dist(nos[ids[k]]!!, nos[ids[k + 1]]!!) }
        val frac = (ate + p.t * p.aresta.len) / comprimento(r)
        val num = (r.de + frac * (r.ate - r.de)).roundToInt().takeIf { r.ate > 0 }
        return JSONObject().put("ok", true).put("rua", r.nome).put("numero", num?.toString() ?: JSONObject.NULL).put("bairro", r.bairro)
            .put("cidade", cidade).put("label", rotulo(r, num))
    }

    // ---------- geometria ----------
    private fun dist(a: DoubleArray, b: DoubleArray): Double {
        val k = 111_320.0
        return hypot((b[0] - a[0]) * k, (b[1] - a[1]) * k * cos(Math.toRadians(a[0])))
    }
    private fun rumo(a: DoubleArray, b: DoubleArray) =
        Math.toDegrees(atan2((b[1] - a[1]) * cos(Math.toRadians(a[0])), b[0] - a[0]))
    private fun comprimento(r: Rua) = r.pts.zipWithNext { a, b -> dist(a, b) }.sum()

    private fun pontoNaRua(r: Rua, frac: Double): DoubleArray {
        var resta = frac * comprimento(r)
        for ((a, b) in r.pts.zipWithNext()) {
            val l = dist(a, b)
            if (resta <= l) return interp(a, b, if (l > 0) resta / l else 0.0)
            resta -= l
        }
        return r.pts.last()
    }
    private fun interp(a: DoubleArray, b: DoubleArray, t: Double) = doubleArrayOf(a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t)

    // fração e ponto mais próximo de p no segmento a–b (plano local em metros)
    private fun noSegmento(p: DoubleArray, a: DoubleArray, b: DoubleArray): Pair<Double, DoubleArray> {
        val kx = cos(Math.toRadians(p[0]))
        val abx = (b[1] - a[1]) * kx; val aby = b[0] - a[0]
        val ab2 = abx * abx + aby * aby
        val t = if (ab2 == 0.0) 0.0 else (((p[1] - a[1]) * kx * abx + (p[0] - a[0]) * aby) / ab2).coerceIn(0.0, 1.0)
        return t to interp(a, b, t)
    }

    // ponto mais próximo em alguma aresta
    private fun projetar(p: DoubleArray): Proj = arestas.map { e ->
        val (t, pt) = noSegmento(p, nos[e.a]!!, nos[e.b]!!)
        Proj(e, t, pt, dist(p, pt))
    }.minBy { it.dist }

    private fun distAoCaminho(p: DoubleArray, c: Caminho) =
        c.pts.zipWithNext { a, b -> dist(p, noSegmento(p, a, b).second) }.minOrNull() ?: Double.MAX_VALUE

    // ---------- rotas ----------
    private fun custo(e: Aresta, pena: Set<Pair<Int, Set<String>>>) = e.len / ruas[e.rua].ms * (if (e.seg in pena) 4 else 1)

    // Dijkstra pelo tempo de viagem, de um ponto projetado a outro
    private fun trecho(o: Proj, dd: Proj, pena: Set<Pair<Int, Set<String>>>): Caminho {
        val dist = HashMap<String, Double>(); val ant = HashMap<String, Aresta?>()
        val fila = PriorityQueue<Pair<Double, String>>(compareBy { it.first })
        fun relaxar(n: String, c: Double, e: Aresta?) { if (c < (dist[n] ?: Double.MAX_VALUE)) { dist[n] = c; ant[n] = e; fila.add(c to n) } }
        relaxar(o.aresta.a, o.t * custo(o.aresta, pena), null)
        relaxar(o.aresta.b, (1 - o.t) * custo(o.aresta, pena), null)
        while (fila.isNotEmpty()) {
            val (c, n) = fila.poll()
            if (c > dist[n]!!) continue
            for (e in vizinhos[n].orEmpty()) relaxar(if (e.a == n) e.b else e.a, c + custo(e, pena), e)
        }
        val direto = if (o.aresta === dd.aresta) abs(o.t - dd.t) * custo(o.aresta, pena) else Double.MAX_VALUE
        val viaA = dist[dd.aresta.a]!! + dd.t * custo(dd.aresta, pena)
        val viaB = dist[dd.aresta.b]!! + (1 - dd.t) * custo(dd.aresta, pena)
        if (direto <= minOf(viaA, viaB)) return Caminho(listOf(o.pt, dd.pt), listOf(o.aresta.rua), setOf(o.aresta.seg))
        // volta do nó final até a origem
        val lista = ArrayList<String>(); val usadas = ArrayList<Aresta>()
        var n = if (viaA <= viaB) dd.aresta.a else dd.aresta.b
        lista.add(n)
        while (true) { val e = ant[n] ?: break; usadas.add(e); n = if (e.a == n) e.b else e.a; lista.add(n) }
        lista.reverse(); usadas.reverse()
        val pts = listOf(o.pt) + lista.map { nos[it]!! } + listOf(dd.pt)
        val rs = listOf(o.aresta.rua) + usadas.map { it.rua } + listOf(dd.aresta.rua)
        return Caminho(pts, rs, (usadas + o.aresta + dd.aresta).map { it.seg }.toSet())
    }

    private fun caminho(ps: List<Proj>, pena: Set<Pair<Int, Set<String>>>): Caminho {
        val partes = ps.zipWithNext { a, b -> trecho(a, b, pena) }
        return Caminho(partes.first().pts.take(1) + partes.flatMap { it.pts.drop(1) }, partes.flatMap { it.ruas },
            partes.flatMap { it.arestas }.toSet())
    }

    private fun rota(b: JSONObject): JSONObject {
        val pontos = listOf(b.getJSONObject("origem")) + (b.optJSONArray("paradas")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            ?: emptyList()) + listOf(b.getJSONObject("destino"))
        val ps = pontos.map { projetar(doubleArrayOf(it.getDouble("lat"), it.getDouble("lng"))) }
        if (ps.any { it.dist > 300 }) return JSONObject().put("ok", false)
        val melhor = caminho(ps, emptySet())
        val r = descrever(melhor, b.optBoolean("alertas")).put("ok", true)
        if (b.optBoolean("alternativas")) {
            val alt = caminho(ps, melhor.arestas)
            r.put("alternativas", JSONArray().apply { if (alt.arestas != melhor.arestas) put(descrever(alt, b.optBoolean("alertas"))) })
        }
        return r
    }

    private fun descrever(c: Caminho, comAlertas: Boolean): JSONObject {
        val lens = c.pts.zipWithNext { a, b -> dist(a, b) }
        val metros = lens.sum()
        val seg = lens.indices.sumOf { lens[it] / ruas[c.ruas[it]].ms }
        val passos = JSONArray()
        fun passo(instr: String, man: String, via: String, p: DoubleArray) =
            passos.put(JSONObject().put("instrucao", instr).put("manobra", man).put("via", via).put("lat", p[0]).put("lng", p[1]))
        var rumoAnt: Double? = null; var ruaAnt = -1
        for (i in lens.indices) {
            if (lens[i] < 0.5) continue
            val rumoAqui = rumo(c.pts[i], c.pts[i + 1])
            val via = ruas[c.ruas[i]].nome
            if (rumoAnt == null) passo("Siga pela $via", "depart", via, c.pts[i])
            else if (c.ruas[i] != ruaAnt) {
                val giro = ((rumoAqui - rumoAnt + 540) % 360) - 180
                when {
                    abs(giro) < 30 -> passo("Siga em frente na $via", "straight", via, c.pts[i])
                    giro < 0 -> passo("Vire à esquerda na $via", "turn left", via, c.pts[i])
                    else -> passo("Vire à direita na $via", "turn right", via, c.pts[i])
                }
            }
            rumoAnt = rumoAqui; ruaAnt = c.ruas[i]
        }
        passo("Você chegou ao destino", "arrive", ruas[c.ruas.last()].nome, c.pts.last())
        val r = JSONObject().put("coords", JSONArray(c.pts.map { JSONArray().put(it[0]).put(it[1]) }))
            .put("distancia_m", metros).put("duracao_s", seg).put("eta_texto", "${maxOf(1, (seg / 60).roundToInt())} min")
            .put("passos", passos)
        if (comAlertas) {
            val al = d.getJSONArray("alertas")
            r.put("alertas", JSONArray((0 until al.length()).map { al.getJSONObject(it) }
                .filter { distAoCaminho(doubleArrayOf(it.getDouble("lat"), it.getDouble("lng")), c) < 25 }))
        }
        return r
    }

    // ---------- lugares, alertas, incidentes ----------
    private fun lugares(q: Map<String, String>): JSONArray {
        val c = doubleArrayOf(q.getValue("lat").toDouble(), q.getValue("lng").toDouble())
        val raio = q["raio"]?.toDouble() ?: 4000.0
        val ls = d.getJSONArray("lugares")
        return JSONArray((0 until ls.length()).map { ls.getJSONObject(it) }
            .filter { q["cat"] == null || it.getString("cat") == q["cat"] }
            .map { it to dist(c, doubleArrayOf(it.getDouble("lat"), it.getDouble("lng"))) }
            .filter { it.second <= raio }.sortedBy { it.second }.take(q["limit"]?.toInt() ?: 160).map { it.first })
    }

    private fun naCaixa(a: JSONArray, bbox: String): JSONArray {
        val (w, s, e, n) = bbox.split(",").map { it.toDouble() }
        return JSONArray((0 until a.length()).map { a.getJSONObject(it) }
            .filter { it.getDouble("lng") in w..e && it.getDouble("lat") in s..n })
    }
}
