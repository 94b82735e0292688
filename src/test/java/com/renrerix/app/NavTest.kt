package com.renrerix.app

import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

// As regras do Nav: trilho x fora da rota, recálculo, passos, alertas e chegada
@RunWith(RobolectricTestRunner::class)
class NavTest {
    private val quadros = ArrayList<DoubleArray>()
    private val falas = ArrayList<String>()
    private val recalculos = ArrayList<DoubleArray>()
    private var chegou = false
    private val nav = Nav({ lat, lng, _ -> quadros.add(doubleArrayOf(lat, lng)) }, { _, _, _, _, _ -> }, { falas.add(it) },
        { _, _, _ -> }, { lat, lng -> recalculos.add(doubleArrayOf(lat, lng)) }, { chegou = true })
    private val m = 1 / 111_195.0          // graus de latitude por metro

    // Rua Floriano Peixoto rumo ao norte até B, à direita na XV de Novembro até C; radar no meio da primeira
    @Before fun antes() {
        restaurarCfg(); ShadowChoreographer.setPaused(true)
        fun p(instr: String, man: String, lat: Double, lng: Double) = JSONObject().put("instrucao", instr).put("manobra", man).put("lat", lat).put("lng", lng)
        nav.iniciar(JSONObject()
            .put("coords", JSONArray("[[-26.9091,-49.0675],[-26.9037,-49.0675],[-26.9037,-49.0645]]"))
            .put("passos", JSONArray().put(p("Siga pela Floriano", "depart", -26.9091, -49.0675))
                .put(p("Vire à direita na XV", "turn right", -26.9037, -49.0675)).put(p("Chegou", "arrive", -26.9037, -49.0645)))
            .put("alertas", JSONArray().put(JSONObject().put("lat", -26.9064).put("lng", -49.0675).put("tipo", "radar").put("maxspeed", 50)))
            .put("duracao_s", 100.0).put("distancia_m", 900.0))
    }

    @Test fun trilhoForaDaRotaERecalculoSoNoSegundoFixSeguido() {
        nav.fix(-26.9080, -49.0675 + 10 * m)                // 10 m ao lado: projeta no trilho
        assertEquals(-49.0675, quadros.last()[1], 1e-7)
        val n = quadros.size
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))   // entre fixes o marcador anda pelo trilho
        assertTrue(quadros.size > n && quadros.last()[0] > -26.9091)
        nav.fix(-26.9080, -49.0660)                         // ~150 m fora: posição crua, ainda sem recálculo
        assertEquals(-49.0660, quadros.last()[1], 1e-9)
        nav.fix(-26.9080, -49.0675)
        nav.fix(-26.9085, -49.0660)                         // fora de novo: a pose crua antiga não entra na conta
        assertEquals(-26.9085, quadros.last()[0], 1e-9)
        assertEquals(0, recalculos.size)
        nav.fix(-26.9075, -49.0660)
        assertEquals(1, recalculos.size)
        assertEquals(-26.9075, recalculos[0][0], 0.0)
    }

    @Test fun passoFaladoUmaVezAlertaUmaVezEChegada() {
        for (antesDeB in listOf(600.0, 230.0, 200.0, 150.0, 40.0)) nav.fix(-26.9037 - antesDeB * m, -49.0675)
        nav.fix(-26.9037, -49.0646)
        assertEquals(listOf("Navegação iniciada", "Em 0 m, Siga pela Floriano", "Siga pela Floriano", "Radar",
            "Em 200 m, Vire à direita na XV", "Vire à direita na XV", "Em 10 m, Chegou", "Chegou"),
            falas.map { if (it.matches(Regex("Radar de 50 a \\d+ metros"))) "Radar" else it })
        assertFalse(nav.ligada)
        assertEquals(true, chegou)
    }
}
