/*
 * Drives MapActivity's route features (preview with alternatives, turn-by-turn navigation, the
 * planner with stops) against a local ServidorApi. @Before creates a fresh server and map activity
 * for each test, and @After stops that server. The helpers look up views by id, by tag or by child
 * position, so changing the layout order breaks them. Two coordinate orders appear here: minhaPos
 * and the arrays passed to tentarRota are [lng, lat], while gps and tocar take lat and lng.
 */
package com.renrerix.app

import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.renrerix.stub.ServidorApi
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration

// Rotas e navegação, contra o stand-in da API
@RunWith(RobolectricTestRunner::class)
class RotaTest {
    private lateinit var api: ServidorApi
    private lateinit var a: MapActivity
    /**
     * prepararApp returns the running server. It is kept in a field only so depois() can stop it
     * after each test.
     */
    @Before fun antes() { api = prepararApp(); a = abrirMapa() }
    @After fun depois() = api.parar()

    /**
     * Passes only when the card title equals the typed text exactly, so the address must already
     * be in the form the search labels it.
     */
    private fun cardDe(endereco: String) {
        buscar(a, endereco)
        esperar("card") { texto(a, R.id.cardNome) == endereco }
    }
    /**
     * Card action labels in view order. Comparing to listOf("Iniciar") therefore also checks that
     * no other action is shown.
     */
    private fun acoes() = a.v<LinearLayout>(R.id.cardAcoes).let { l -> (0 until l.childCount).map { (l.getChildAt(it) as TextView).text.toString() } }
    /**
     * Route fields carry tags such as "origem", "destino" and "parada0". findViewWithTag returns
     * null when no field has the tag, and the caller's .text then throws.
     */
    private fun campo(tag: String) = a.v<LinearLayout>(R.id.rotaBox).findViewWithTag<EditText>(tag)

    // Prévia com alternativa; tocar no resumo escolhe a outra
    @Test fun previaDaRotaComAlternativas() {
        cardDe("Rua Hermann Hering, 1000")
        clicarAcao(a, "Rota")
        gps(a, -26.9010, -49.0705)                 // minha posição ainda não era conhecida
        // The preview is ready once the action row has been replaced by exactly one "Iniciar".
        esperar("rota") { acoes() == listOf("Iniciar") }
        assertTrue(texto(a, R.id.cardMeta).matches(Regex("🚗 \\d+ min  ·  .+ rota 1 de 2 .+")))
        // Two route features come back: the chosen route and one alternative. Only the second is
        // flagged sel, and each end gets a "pin".
        assertEquals(listOf(false, true), feicoes(a, "rota").map { it.getBooleanProperty("sel") })
        assertEquals(listOf("pin", "pin"), feicoes(a, "pins").map { it.getStringProperty("emo") })
        // Tapping the summary moves rotaIdx from 0 to 1. assertSame checks that ultimaRota is the
        // very object in rotasAll[1], not merely an equal copy.
        a.v<TextView>(R.id.cardMeta).performClick()
        assertEquals(1, a.rotaIdx)
        assertSame(a.rotasAll[1], a.ultimaRota)
        assertTrue(texto(a, R.id.cardMeta).contains("rota 2 de 2"))
    }

    // "Ir", instruções, rua, velocidade, voz, o veículo no mapa e a chegada
    @Test fun navegacaoAteAChegada() {
        ShadowChoreographer.setPaused(true)          // quadros só quando o relógio anda (16 ms cada)
        a.minhaPos = doubleArrayOf(-49.0705, -26.9010)
        cardDe("Rua Sete de Setembro, 1100")
        clicarAcao(a, "Ir")
        esperar("rota") { a.ultimaRota != null }
        // With the choreographer paused, 1600 ms of main-looper time is 1600 / 16 = 100 frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        assertTrue(visivel(a, R.id.navTopo) && visivel(a, R.id.navRodape) && !visivel(a, R.id.fabs))
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        assertEquals("Navegação iniciada", shadowOf(tts).lastSpokenText)
        // The instruction, street and next-step texts are read with no esperar, so they must
        // already be set when gps returns.
        gps(a, -26.9010, -49.0700)
        assertEquals("↑", texto(a, R.id.navManobra))
        assertEquals("Siga pela Rua Sete de Setembro", texto(a, R.id.navInstr))
        assertEquals("Você chegou ao destino", texto(a, R.id.navDepois))
        assertEquals("Rua Sete de Setembro", texto(a, R.id.navRua))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))     // o GPS entrega um fix por segundo
        assertEquals("veic-seta", feicoes(a, "veiculo").single().getStringProperty("img"))
        val rota = a.ultimaRota
        // NavTest shows that a single off-route fix does not trigger a recalculation; the second
        // fix in a row does. That is why the same point is sent twice, with a second of clock
        // between the two fixes.
        for (i in 1..2) { gps(a, -26.9020, -49.0690); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)) }
        esperar("recálculo fora da rota") { a.ultimaRota !== rota }                   // dois fixes a ~110 m da rota
        // The recalculated route carries no alternative.
        assertEquals(1, a.rotasAll.size)
        // Route coords are [lat, lng] pairs, so index 0 is the latitude passed to gps.
        val fim = a.ultimaRota!!.getJSONArray("coords").let { it.getJSONArray(it.length() - 1) }
        gps(a, fim.getDouble(0), fim.getDouble(1))
        // The arrival toast and the return of the fabs are checked right after the fix, with no
        // wait.
        assertEquals("Você chegou! 🏁", texto(a, R.id.toast2))
        assertFalse(visivel(a, R.id.navTopo))
        assertTrue(visivel(a, R.id.fabs))
    }

    // Origem tocada no mapa, destino digitado, uma parada tocada; traçar e poder iniciar
    @Test fun planejadorComParada() {
        // Child 1 of the search bar opens the planner. The lookup is by position only.
        a.v<LinearLayout>(R.id.barraBusca).getChildAt(1).performClick()
        assertTrue(visivel(a, R.id.painelRota))
        // The focused field decides which point a map tap fills in.
        campo("origem").requestFocus()
        tocar(a, -26.8990, -49.0645)                                            // ponte: sem número de casa
        // The bridge has no house number, so the field shows just its name. The next tap replaces
        // it with a numbered street.
        esperar("ponte") { campo("origem").text.toString() == "Ponte do Salto" }
        tocar(a, -26.9010, -49.0690)
        esperar("origem") { campo("origem").text.startsWith("Rua Sete de Setembro, ") }
        campo("destino").setText("Rua Amazonas, 1800")
        // The DONE action is what submits the typed destination. The wait is on pontosRota, not on
        // the field text.
        campo("destino").onEditorAction(EditorInfo.IME_ACTION_DONE)
        esperar("destino") { a.pontosRota["destino"] != null }
        assertTrue(visivel(a, R.id.painelRota))                                  // o painel segue aberto
        // The add-stop control is found by position: the first child of the panel's second child.
        val addParada = (a.v<LinearLayout>(R.id.painelRota).getChildAt(1) as LinearLayout).getChildAt(0)
        addParada.performClick()
        campo("parada0").requestFocus()
        tocar(a, -26.9064, -49.0690)
        // Waits for both the field text and the stored point, since the text can appear before
        // paradas[0] is set.
        esperar("parada") { campo("parada0").text.startsWith("Rua Nereu Ramos, ") && a.paradas[0] != null }
        a.v<TextView>(R.id.btnIr).performClick()
        esperar("rota traçada") { a.ultimaRota != null }
        assertEquals(listOf("Iniciar"), acoes())
        assertEquals(3, feicoes(a, "pins").size)
        // The stop's address goes into the "hist" preference along with the route.
        assertTrue(a.getSharedPreferences("renrerix", 0).getString("hist", "")!!.contains("Rua Nereu Ramos"))

        // um ponto longe das ruas: sem rota, a anterior fica
        val antes = a.ultimaRota
        // Calls tentarRota directly on a.io with [lng, lat] arrays. The destination is the point
        // LugarTest treats as far from every street. ServidorApi.rota answers ok=false when any
        // point projects more than 300 m from an edge, and the earlier route must stay in place.
        a.io.launch { tentarRota(a, doubleArrayOf(-49.0690, -26.9010), doubleArrayOf(-49.0660, -26.9135)) }
        esperar("aviso") { texto(a, R.id.toast2) == "Sem rota entre os pontos" }
        assertSame(antes, a.ultimaRota)
    }

    private fun tentarRotaLonge() {
        a.v<LinearLayout>(R.id.barraBusca).getChildAt(1).performClick()
        campo("destino").requestFocus()
        tocar(a, -26.9135, -49.0660)
        a.v<TextView>(R.id.btnIr).performClick()
    }
}
