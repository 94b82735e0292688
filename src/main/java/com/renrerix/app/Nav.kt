package com.renrerix.app

import android.view.Choreographer
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Navegação sobre uma rota.
 *
 *  - MAP MATCHING: cada fix é PROJETADO no segmento mais próximo da rota (snap).
 *    Se o fix estiver longe demais do trilho, entra em modo OFF-ROUTE e usa a
 *    posição crua suavizada (EMA) com rumo e velocidade estimados.
 *
 *  - Anuncia os passos por distância, os alertas (radar/lombada/semáforo),
 *    calcula o ETA, pede recálculo quando fica fora da rota e detecta a chegada.
 */
class Nav(
    private val aoFrame: (lat: Double, lng: Double, rumo: Double) -> Unit,
    private val aoPasso: (txt: String, man: String, restM: Double, prox: String?, proxTxt: String?) -> Unit,
    private val aoFalar: (String) -> Unit,
    private val aoEta: (eta: String, resta: String, segResta: Double) -> Unit,
    private val aoRecalcular: (lat: Double, lng: Double) -> Unit,
    private val aoChegar: () -> Unit,
) {
    // ---- rota ----
    private var coords = emptyArray<DoubleArray>()      // cada um = [lat, lng]
    private var cum = DoubleArray(0)                     // distância acumulada
    private var total = 0.0
    private var passos = JSONArray()
    private var idxPasso = 0
    private var destLat = 0.0
    private var destLng = 0.0
    private var falou = HashSet<String>()
    private var alertasAv = JSONArray()                   // ["lat","lng","tipo","maxspeed"]
    private val falAl = HashSet<String>()
    private var foraSeguidas = 0

    // ---- dead-reckoning (interpolação entre fixes) ----
    private var par = 0.0            // distância acumulada (parâmetro) do ponto animado
    private var alvo = 0.0           // distância alvo (snap-projetada do último fix)
    private var velMs = 0.0          // velocidade estimada (m/s) — ritmo de avanço
    private var tFixNs = 0L          // timestamp do último fix (nanos)
    private var segIdx = 0           // segmento atual (pra lookup rápido)
    private var hdAtual = 0.0        // rumo atual (carinha/seta)

    // ---- modo OFF-ROUTE (fora do trilho) ----
    private var offroute = false
    private var rawLat = Double.NaN
    private var rawLng = Double.NaN
    private var rawBrg = 0.0           // rumo cru (entre fixes) quando off-route
    private var rawVel = 0.0           // velocidade estimada (m/s) quando off-route
    private var tRawNs = 0L            // timestamp do último fix cru

    // ---- troço atual (via) + modo livre ----
    var viaAtual: String? = null
        private set
    var livre = false

    // ---- estado ----
    var ligada = false
        private set

    private var durTotal = 0.0      // duração total da rota (s)
    private var distTotal = 0.0     // distância total da rota (m)

    val rumo: Double get() = hdAtual
    fun velocidadeMs() = velMs

    // ================= PONTES =================
    fun iniciar(rota: JSONObject) {
        setRota(rota)
        // coords.last() throws on an empty route.
        destLat = coords.last()[0]; destLng = coords.last()[1]
        idxPasso = 0; falou.clear(); falAl.clear(); foraSeguidas = 0; viaAtual = null
        // guarda lista de alertas; o Nav verifica proximidade a cada fix()
        val al = rota.optJSONArray("alertas"); alertasAv = al ?: JSONArray()
        livre = false; offroute = false; rawLat = Double.NaN; rawLng = Double.NaN
        rawVel = 0.0; tRawNs = 0L

        par = 0.0; alvo = 0.0; segIdx = 0
        velMs = 0.0; tFixNs = 0
        hdAtual = if (coords.size >= 2) bearing(coords[0], coords[1]) else 0.0
        // Resetting the frame time makes the first frame use the 16 ms default.
        ligada = true; ultimoFrameNs = 0
        Choreographer.getInstance().removeFrameCallback(frameCb); Choreographer.getInstance().postFrameCallback(frameCb)
        aoFalar("Navegação iniciada")
    }

    fun encerrar() {
        ligada = false; viaAtual = null
    }

    fun aplicarRecalculo(rota: JSONObject) {
        // re-ancora na rota nova (mantém os alertas já falados)
        setRota(rota); idxPasso = 0; falou.clear(); viaAtual = null
        // falAl and hdAtual are kept across recalculation.
        par = 0.0; alvo = 0.0; segIdx = 0; velMs = 0.0; tFixNs = 0; offroute = false
    }

    private fun setRota(rota: JSONObject) {
        val ca = rota.getJSONArray("coords")
        coords = Array(ca.length()) { i -> val p = ca.getJSONArray(i); doubleArrayOf(p.getDouble(0), p.getDouble(1)) }
        cum = DoubleArray(coords.size)
        for (i in 1 until coords.size) cum[i] = cum[i-1] + Nav.distM(coords[i-1], coords[i])
        total = if (coords.size == 0) 0.0 else cum.last()
        passos = rota.optJSONArray("passos") ?: JSONArray()
        durTotal = rota.optDouble("duracao_s", 0.0)
        // Missing distance defaults to the length of the coordinates.
        distTotal = rota.optDouble("distancia_m", total)
    }

    // fix cru de localização → projeta no trilho; fora dele usa a pose crua suavizada
    fun fix(lat: Double, lng: Double) {
        if (!ligada || coords.size < 2) return
        val s = snap(lat, lng)
        val d = s?.let { it[4] } ?: Double.MAX_VALUE
        val curLat: Double
        val curLng: Double
        if (s == null || d > Cfg.snapM) {
            // OFF-ROUTE: não há trilho pra projetar — suaviza o sinal cru
            // (EMA + velocidade plausível + histerese de rumo).
            offroute = true
            val nowR = System.nanoTime()
            if (!rawLat.isNaN() && tRawNs > 0) {
                val dtR = (nowR - tRawNs) / 1e9
                // Fixes less than 0.2 s apart don't update speed, since a tiny dt would inflate
                // it.
                if (dtR > 0.2) {
                    val dM = Nav.distM(doubleArrayOf(rawLat, rawLng), doubleArrayOf(lat, lng))
                    // 1) velocidade do sinal + filtro de plausibilidade (~45 m/s, 162km/h)
                    rawVel = (rawVel * 0.5 + dM / dtR * 0.5).coerceIn(0.0, 45.0)
                    // 2) histerese de rumo: só atualiza o rumo se houver deslocamento real
                    if (dM > 2.0) rawBrg = bearing(doubleArrayOf(rawLat, rawLng), doubleArrayOf(lat, lng))
                }
            }
            // 3) EMA sobre a pos crua (0.35 no antigo, 0.65 no novo) p/ não sacudir
            rawLat = if (rawLat.isNaN()) lat else rawLat * 0.35 + lat * 0.65
            rawLng = if (rawLng.isNaN()) lng else rawLng * 0.35 + lng * 0.65
            tRawNs = nowR
            curLat = rawLat; curLng = rawLng
        } else {
            offroute = false; rawLat = Double.NaN; rawLng = Double.NaN; rawVel = 0.0

            val along = s[5]
            val now = System.nanoTime()

            // ===== velocidade estimada pelo avanço no trilho (entre fixes) =====
            if (tFixNs > 0) {
                val dt = (now - tFixNs) / 1e9
                if (dt > 0.2) {
                    // Moving backwards along the route counts as 0 speed, not negative.
                    var v = (along - alvo) / dt                 // m/s pelo trilho
                    v = v.coerceIn(0.0, 45.0)                   // clamp plausível (~162km/h)
                    // The first real sample seeds velMs directly instead of averaging with 0.
                    velMs = if (velMs == 0.0) v else velMs * 0.55 + v * 0.45  // EMA
                }
            }
            tFixNs = now
            alvo = along
            curLat = s[0]; curLng = s[1]
        }
        hdAtual = if (!offroute && s != null) s[3] else rawBrg
        aoFrame(curLat, curLng, hdAtual)

        // fora da rota → recalcula (COM histerese: 2 fixes seguidos)
        if (d > Cfg.recalcM) {
            foraSeguidas++
            if (foraSeguidas >= 2) { foraSeguidas = 0; aoRecalcular(lat, lng) }
        } else foraSeguidas = 0

        // ---- próximo passo ----
        var proxPas: JSONObject? = null; var restM = Double.MAX_VALUE
        // Steps without coordinates are skipped; the first one with lat becomes the target.
        for (i in idxPasso until passos.length()) {
            val p = passos.getJSONObject(i)
            if (!p.isNull("lat")) {
                proxPas = p
                restM = distM(doubleArrayOf(curLat, curLng), doubleArrayOf(p.getDouble("lat"), p.getDouble("lng")))
                idxPasso = maxOf(idxPasso, i); break
            }
        }
        proxPas?.let { p ->
            val txt = p.optString("instrucao"); val man = p.optString("manobra")
            // The following step is shown even if it has no coordinates.
            val depois = if (idxPasso + 1 < passos.length()) passos.optJSONObject(idxPasso + 1) else null
            aoPasso(txt, man, restM, depois?.optString("manobra"), depois?.optString("instrucao"))

            // troço atual: nome da via do passo anterior (campo "via")
            val ant = if (idxPasso > 0) passos.optJSONObject(idxPasso - 1) else p
            // Blank names and the literal text "null" give no road name.
            viaAtual = ant?.optString("via")?.takeIf { it.isNotBlank() && it != "null" }

            // ---- fala por distância ----
            val keyBase = "${p.optDouble("lat")},${p.optDouble("lng")}"
            if (restM < 220 && falou.add("$keyBase-a")) aoFalar("Em ${metros(restM)}, $txt")
            // Within 45 m the step counts as done, so the next fix targets the following step.
            if (restM < 45 && falou.add("$keyBase-b")) { aoFalar(txt); idxPasso++ }
        }

        // ---- AVISOS (sonoros): radar/lombada/semáforo ----
        var i = 0
        while (i < alertasAv.length()) {
            val av = alertasAv.getJSONObject(i)
            // falAl is not cleared on recalculation, so an alert already spoken stays silent on
            // the new route.
            val ak = av.optString("tipo") + av.optDouble("lat") + "," + av.optDouble("lng")
            if (!falAl.contains(ak)) {
                val ap = doubleArrayOf(av.getDouble("lat"), av.getDouble("lng"))
                val da = distM(doubleArrayOf(curLat, curLng), ap)
                // alcance do aviso: 160m p/ semáforo, 250m p/ os demais; fala 1x e marca como dito
                val alcance = if (av.optString("tipo") == "semaforo") 160.0 else 250.0
                if (da < alcance) {
                    falAl.add(ak)
                    // Rounds down to 10 m. Example: 247 m is spoken as 240.
                    val dist = ((da / 10).toInt() * 10)
                    val tipo = av.optString("tipo")
                    when {
                        tipo == "radar" -> {
                            val vel = av.optInt("maxspeed")
                            val falVel = if (vel > 0) " de $vel" else ""
                            aoFalar("Radar$falVel a $dist metros")
                        }
                        tipo == "lombada" -> aoFalar("Lombada a $dist metros")
                        else -> aoFalar("Semáforo à frente")
                    }
                }
            }
            i++
        }

        // ---- progresso ----
        val dDest = distM(doubleArrayOf(curLat, curLng), doubleArrayOf(destLat, destLng))
        // Remaining time is proportional to the straight-line distance to the destination.
        // Example: 3000 m left of 12000 m with 1200 s total gives 300 s, "5 min".
        val segR = if (durTotal > 0 && distTotal > 0) dDest / distTotal * durTotal else 0.0
        val eta = if (durTotal > 0 && distTotal > 0) {
            val m = (segR / 60.0).roundToInt()
            when { dDest < 120 -> "chegando 🏁"; m < 1 -> "menos de 1 min"; else -> "$m min" }
        } else "—"
        aoEta(eta, metros(dDest), segR)
        // Within 35 m of the destination the navigation turns off, which also stops the frame
        // callback re-arming.
        if (dDest < 35) { encerrar(); aoChegar() }
    }

    // ================= QUADRO A QUADRO (dead-reckoning no tempo) =================
    // Callback do Choreographer (vsync). Avança a distância ao longo do trilho
    // até o ALVO, na velocidade estimada, para mover suavemente entre fixes.
    private var ultimoFrameNs = 0L
    private val frameCb = object : Choreographer.FrameCallback {
        override fun doFrame(t: Long) {
            if (!ligada) return
            // re-arma no próximo vsync enquanto navega
            Choreographer.getInstance().postFrameCallback(this)
            // A missed frame counts as at most 0.1 s, so the marker doesn't jump after a stall.
            // The first frame after iniciar assumes 16 ms.
            val dt = if (ultimoFrameNs == 0L) 0.016 else minOf(0.1, (t - ultimoFrameNs) / 1e9)
            ultimoFrameNs = t

            // OFF-ROUTE: o fix() já empurra a pose crua suavizada a cada fix; aqui
            // só faz um dead-reckoning leve entre fixes com a velocidade estimada
            if (offroute) {
                // Below 0.3 m/s the raw pose isn't extrapolated, so a stopped vehicle doesn't
                // drift.
                if (!rawLat.isNaN() && rawVel > 0.3) {
                    val c = rad(rawBrg)
                    // About 111320 m per degree of latitude; longitude degrees shrink by cos(lat).
                    val dLat = (rawVel * dt * cos(c)) / 111_320.0
                    val dLng = (rawVel * dt * sin(c)) / (cos(rad(rawLat)) * 111_320.0)
                    rawLat += dLat; rawLng += dLng
                    aoFrame(rawLat, rawLng, rawBrg)
                }
                return
            }

            // Throttles the speed-driven advance as par runs ahead of alvo, down to zero at 25 m
            // past it. Example: alvo=100, par=110 gives frac=(125-110)/25=0.6; par=125 gives 0.
            val frac = ((alvo + 25.0 - par) / 25.0).coerceIn(0.0, 1.0)
            par += velMs * dt * frac
            // puxa o parâmetro em direção ao alvo (corrige atraso/adiantamento)
            par += (alvo - par) * minOf(1.0, 1.2 * dt)
            if (par < 0) par = 0.0
            val st = posParam(par) ?: return
            // Wraps the heading difference into [-180, 180) so the arrow turns the short way.
            // Example: target 10, current 350 gives (10-350+540)%360-180 = 20.
            val dif = ((st[3] - hdAtual + 540.0) % 360.0) - 180.0
            // The turn is capped at Cfg.giroGps degrees per second, scaled by the frame time.
            val maxGiro = Cfg.giroGps * dt
            val delta = if (Math.abs(dif) > maxGiro) Math.signum(dif) * maxGiro else dif
            hdAtual = (hdAtual + delta + 360.0) % 360.0
            aoFrame(st[0], st[1], hdAtual)
        }
    }

    // ================= internos (snap / posição por distância) =================

    // =============== MAP MATCHING: projeta (lat,lng) no segmento mais próximo ===============
    // Retorna [latP, lngP, segIdx, bearingSeg, distCrua(m), along(m)] ou null
    private fun snap(lat: Double, lng: Double): DoubleArray? {
        if (coords.size < 2) return null
        // Uses a local flat projection scaled at the fix's latitude. It is good enough for short
        // segments near the fix.
        val kLat = 111_320.0; val kLng = 111_320.0 * cos(rad(lat))
        // ponto em metros locais (x=lng*kLng, y=lat*kLat)
        val pX = lng * kLng; val pY = lat * kLat
        var best = Double.MAX_VALUE
        var bestOut: DoubleArray? = null
        for (i in 0 until coords.size - 1) {
            val aX = coords[i][1] * kLng; val aY = coords[i][0] * kLat
            val bX = coords[i+1][1] * kLng; val bY = coords[i+1][0] * kLat
            val abx = bX - aX; val aby = bY - aY
            val ab2 = abx * abx + aby * aby
            // A zero-length segment projects to its start point.
            val t = if (ab2 <= 0) 0.0 else ((pX - aX) * abx + (pY - aY) * aby) / ab2
            val tc = t.coerceIn(0.0, 1.0)
            val psX = aX + abx * tc; val psY = aY + aby * tc
            val d = hypot(pX - psX, pY - psY)
            if (d < best) {
                best = d
                // Interpolates the haversine lengths in cum, so along uses the same units as par
                // and total.
                val along = cum[i] + tc * (cum[i+1] - cum[i])
                bestOut = doubleArrayOf(psY / kLat, psX / kLng, i.toDouble(),
                    bearing(coords[i], coords[i+1]), d, along)
            }
        }
        return bestOut
    }

    // posição no parâmetro `sIn` (distância ao longo da rota).
    // Retorna [lat,lng,segIdx,bearing].
    private fun posParam(sIn: Double): DoubleArray? {
        if (coords.size < 2) return null
        val sIn = sIn.coerceIn(0.0, total)
        // se o parâmetro voltou para antes do segmento atual, procura desde o início
        var j = segIdx
        // If par moved back before the cached segment, the search restarts from 0. Otherwise it
        // only scans forward.
        if (cum[j] > sIn) j = 0
        // j never passes coords.size-2, so j+1 is always a valid index.
        while (j + 1 < coords.size - 1 && cum[j+1] < sIn) j++
        segIdx = j
        // A zero-length segment uses length 1 to avoid dividing by zero.
        val segLen = (cum[j+1] - cum[j]).let { if (it > 0) it else 1.0 }
        val t = (sIn - cum[j]) / segLen
        val a = coords[j]; val b = coords[j+1]
        val lat = a[0] + (b[0]-a[0]) * t; val lng = a[1] + (b[1]-a[1]) * t
        return doubleArrayOf(lat, lng, j.toDouble(), bearing(a, b))
    }

    private fun rad(d: Double) = Math.toRadians(d)

    companion object {
        fun distM(a: DoubleArray, b: DoubleArray): Double {
            val r = 6_371_000.0
            val la1 = Math.toRadians(a[0]); val la2 = Math.toRadians(b[0])
            val dLa = Math.toRadians(b[0]-a[0]); val dLo = Math.toRadians(b[1]-a[1])
            val h = sin(dLa/2).let { it*it } + cos(la1)*cos(la2)*sin(dLo/2).let{it*it}
            // Haversine distance. The min guards against rounding pushing the asin argument above
            // 1.
            return 2*r*asin(min(1.0, sqrt(h)))
        }
        fun bearing(a: DoubleArray, b: DoubleArray): Double {
            val la1 = Math.toRadians(a[0]); val la2 = Math.toRadians(b[0]); val dLo = Math.toRadians(b[1]-a[1])
            val y = sin(dLo)*cos(la2)
            val x = cos(la1)*sin(la2) - sin(la1)*cos(la2)*cos(dLo)
            // Initial bearing in degrees from north, clockwise, normalized to [0, 360).
            return (Math.toDegrees(atan2(y, x)) + 360) % 360
        }
        // Uses the default locale, so the decimal separator may be a comma. Example: 1234 gives
        // "1.2 km".
        fun metros(m: Double) = if (m >= 1000) "%.1f km".format(m/1000) else "${m.roundToInt()} m"
        // The first matching branch wins; "left"/"right" are checked before roundabout and ramp.
        fun manobraSeta(m: String): String = when {
            m.contains("left") -> "↰"
            m.contains("right") -> "↱"
            m.contains("arrive") -> "🏁"
            m.contains("roundabout") || m.contains("rotary") -> "⟳"
            m.contains("merge") || m.contains("ramp") -> "⤵"
            else -> "↑"
        }
    }
}
