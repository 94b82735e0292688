package com.renrerix.app

import android.util.Log
import android.view.Choreographer
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

// Câmera de navegação. Roda num Choreographer: um passo por quadro (vsync).
//
// Entre um fix de GPS e outro isto NÃO espera o próximo: PROJETA a posição pra
// frente na velocidade do carro (dead reckoning) e a câmera persegue essa
// projeção; a cada fix o erro na direção do rumo ajusta o fator de projeção.
class CameraNav(
    private val map: MapLibreMap,
    private val aoInterpolar: (lat: Double, lng: Double, rumo: Double) -> Unit
) {
    // Limites da PROJEÇÃO (não da câmera). A câmera NÃO salta: ela desliza ~12%
    // por quadro atrás do alvo (PASSO_POS); o erro é puxado aos poucos via
    // fatorProjecao.
    private val ADIANTE_M = 18.0
    private val PROJECAO_MAX_MS = 3000L // segue a vetorial por até 3s entre os fixes

    // ALVO projetado e posição atual; câmera segue o alvo
    private var alvoLat = 0.0; private var alvoLng = 0.0
    private var alvoRumo = 0.0; private var alvoTilt = 0.0; private var alvoZoom = 17.0
    private var curLat = 0.0; private var curLng = 0.0
    private var curRumo = 0.0; private var curTilt = 0.0; private var curZoom = 17.0
    private var temAlvo = false
    private var ultimoFixNs = 0L
    private var ultimoQuadroNs = 0L
    private var velMs = 0.0

    // auto-calibração: o erro na direção do rumo (quanto o carro real ficou à
    // frente/atrás do que a câmera projetou) corrige o horizonte. Se a câmera
    // ficar um pouco pra frente/atrás, ENCURTA/ALONGA a projeção.
    private var fatorProjecao = 1.0

    private var quadrosMovidos = 0; private var janelaNs = 0L

    // tunagem: fração do erro que a câmera anda por quadro
    private val PASSO_POS = 0.12
    private val PASSO_RUMO = 0.1
    private val EPS_GRAUS = 0.05
    private val EPS_M = 0.1

    fun ligar() { if (rodando) return; rodando = true; Choreographer.getInstance().postFrameCallback(quadro) }
    fun desligar() { rodando = false; Choreographer.getInstance().removeFrameCallback(quadro) }
    private var rodando = false

    // o GPS entrega um fix novo: registra a posição, o rumo e a VELOCIDADE; a
    // projeção entre fixes é feita em passo()
    fun mirar(lat: Double, lng: Double, rumo: Double, tilt: Double, zoom: Double, velocidadeMs: Double = 0.0) {
        // auto-calibração do horizonte (por fix): erro na direção do rumo entre
        // a posição real e a projeção anterior
        if (temAlvo && velMs > 0.6) {
            val lat90 = erroNaDirecao(lat, lng, alvoLat, alvoLng, alvoRumo)
            // Example: the projection ends 4 m ahead, so 4/8 = 0.5 is clamped to 0.35, times 0.08
            // gives 0.028, and the factor goes from 1.0 to 0.972. The factor always stays within
            // 0.75..1.25.
            fatorProjecao = (fatorProjecao - (lat90 / 8.0).coerceIn(-0.35, 0.35) * 0.08).coerceIn(0.75, 1.25)
        }
        velMs = velocidadeMs
        ultimoFixNs = System.nanoTime()
        alvoLat = lat; alvoLng = lng
        alvoRumo = norm(rumo)
        alvoTilt = tilt; alvoZoom = zoom
        // The first fix snaps the camera straight to the target instead of gliding from 0,0.
        if (!temAlvo) {
            curLat = alvoLat; curLng = alvoLng; curRumo = alvoRumo
            curTilt = tilt; curZoom = zoom
            temAlvo = true
            aplicar()
        }
    }

    fun saltar() { if (!temAlvo) return; curLat = alvoLat; curLng = alvoLng; curRumo = alvoRumo; curTilt = alvoTilt; curZoom = alvoZoom; aplicar() }

    private fun passo() {
        if (!temAlvo) return
        // dt do último frame real: normaliza a projeção vetorial (m/s x s)
        val agora = System.nanoTime()
        // The first frame has no previous timestamp, so dt is 0 and nothing is projected.
        val dt = if (ultimoQuadroNs == 0L) 0.0 else (agora - ultimoQuadroNs) / 1e9
        ultimoQuadroNs = agora
        val idadeMs = (agora - ultimoFixNs) / 1_000_000
        // avança o ALVO em (velocidade x tempo do quadro x fator)
        if (velMs > 0.6 && dt > 0.0 && dt < 0.5 && idadeMs < PROJECAO_MAX_MS) {
            // Example: 15 m/s × 0.016 s × 1.0 ≈ 0.24 m per frame.
            val a = pontoAdiante(alvoLat, alvoLng, alvoRumo, velMs * dt * fatorProjecao)
            alvoLat = a[0]; alvoLng = a[1]
        }
        val dLat = alvoLat - curLat; val dLng = alvoLng - curLng
        val dRumo = difAngular(curRumo, alvoRumo)
        val dTilt = alvoTilt - curTilt; val dZoom = alvoZoom - curZoom
        // Once every delta is below its threshold, the frame is skipped and the map is not
        // touched.
        if (abs(dLat) < 1e-7 && abs(dLng) < 1e-7 && abs(dRumo) < EPS_GRAUS &&
            abs(dTilt) < EPS_GRAUS && abs(dZoom) < 0.001) return
        // Each frame covers 12% of the remaining gap, so after 20 frames about 92% is covered
        // (0.88^20 ≈ 0.078).
        curLat += dLat * PASSO_POS
        curLng += dLng * PASSO_POS
        // dRumo takes the short way round: going from 350° to 10° turns +20°, not −340°.
        curRumo = norm(curRumo + dRumo * PASSO_RUMO)
        curTilt += dTilt * PASSO_POS
        curZoom += dZoom * PASSO_POS
        aplicar()
    }

    // Diagnóstico via log: quantos quadros por segundo a câmera realmente moveu.
    private fun aplicar() {
        quadrosMovidos++
        val agora = System.nanoTime()
        if (janelaNs == 0L) janelaNs = agora
        if (agora - janelaNs >= 1_000_000_000L) {
            Log.i("CHZ", "camera: $quadrosMovidos quadros/s movidos, vel=${"%.1f".format(velMs)} m/s")
            quadrosMovidos = 0; janelaNs = agora
        }
        // seta e câmera no MESMO ponto atual; falhas são ignoradas
        try {
            // quadrosMovidos is reset every second, so this fires at each reset and again only if
            // 90 moves fit within one window.
            if (quadrosMovidos % 90 == 0) {
                Log.i("CHZ", "seta=%.6f,%.6f centro=%.6f,%.6f".format(curLat, curLng, curLat, curLng))
            }
            aoInterpolar(curLat, curLng, curRumo)
        } catch (e: Throwable) {}
        // This is a separate try, so a failing callback never stops the camera move.
        try {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder()
                    .target(LatLng(curLat, curLng))
                    .bearing(curRumo).tilt(curTilt).zoom(curZoom)
                    .build()
            ))
        } catch (e: Throwable) {}
    }

    private val quadro = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            // Checked here too, because a callback already queued can still run after desligar.
            if (!rodando) return
            passo()
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    // Erro na direção do rumo, em metros, entre a posição real (onde o carro
    // chegou) e a posição projetada. Serve pra auto-cal do horizonte: aponta se
    // a câmera está curta/longa e quanto.
    private fun erroNaDirecao(realLat: Double, realLng: Double, projLat: Double, projLng: Double, rumo: Double): Double {
        // Equirectangular offsets on a 6,371,000 m sphere. Projecting onto the heading (sin east,
        // cos north) makes a positive result mean the projection is ahead.
        val dx = (projLng - realLng) * (Math.PI / 180.0) * cos(realLat * Math.PI / 180.0) * 6_371_000.0
        val dy = (projLat - realLat) * (Math.PI / 180.0) * 6_371_000.0
        val r = rumo * (Math.PI / 180.0)
        return dx * sin(r) + dy * cos(r) // metros ao longo do rumo
    }

    // Destino após andar dist m do (lat,lng) no rumo, usando aproximação
    // plana local.
    private fun pontoAdiante(lat: Double, lng: Double, rumo: Double, dist: Double): DoubleArray {
        val r = norm(rumo) * (Math.PI / 180.0)
        val dLat = dist * cos(r) / 111_320.0
        val cosLat = cos(lat * (Math.PI / 180.0))
        // 111,320 m per degree. Near the poles cosLat goes to zero, so longitude is left unchanged
        // there.
        val dLng = if (abs(cosLat) < 1e-9) 0.0 else dist * sin(r) / (111_320.0 * cosLat)
        return doubleArrayOf(lat + dLat, lng + dLng)
    }

    private fun difAngular(de: Double, para: Double): Double {
        var d = (para - de) * Math.PI / 180.0
        d = atan2(sin(d), cos(d)); return d * 180.0 / Math.PI
    }
    /**
     * Kotlin % keeps the sign, so −30 becomes 330.
     */
    private fun norm(g: Double): Double { val m = g % 360; return if (m < 0) m + 360 else m }
}
