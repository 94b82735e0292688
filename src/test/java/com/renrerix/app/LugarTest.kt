package com.renrerix.app

import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.renrerix.stub.ServidorApi
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// Os trabalhos de lugar da tela do mapa, contra o stand-in da API
@RunWith(RobolectricTestRunner::class)
class LugarTest {
    private lateinit var api: ServidorApi
    private lateinit var a: MapActivity
    @Before fun antes() { api = prepararApp(); a = abrirMapa() }
    @After fun depois() = api.parar()

    private fun card(nome: String) = esperar("card $nome") { visivel(a, R.id.cardLugar) && texto(a, R.id.cardNome) == nome }
    private fun dialogo() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test fun sugestaoEscolhidaAbreOCardNoNumeroDigitado() {
        a.v<EditText>(R.id.campoBusca).setText("floriano 300")
        val lista = a.v<LinearLayout>(R.id.listaSug)
        esperar("sugestões") { lista.childCount > 0 && visivel(a, R.id.listaSug) }
        assertEquals("Rua Floriano Peixoto", (lista.getChildAt(0) as TextView).text.toString())
        lista.getChildAt(0).performClick()
        card("Rua Floriano Peixoto, 300")
        assertEquals("Endereço", texto(a, R.id.cardMeta))
        assertFalse(visivel(a, R.id.listaSug))
    }

    // Busca digitada e o endereço que não existe
    @Test fun buscaDigitadaAbreOCardOuAvisa() {
        buscar(a, "Rua Amazonas, 500")
        card("Rua Amazonas, 500")
        buscar(a, "Rua Que Não Existe, 10")
        esperar("aviso") { texto(a, R.id.toast2) == "Não localizei — tente escolher uma sugestão" }
    }

    // Toque longo e o ponto longe de qualquer rua
    @Test fun toqueLongoMostraOLugar() {
        tocar(a, -26.9037, -49.0660, longo = true)
        esperar("card da rua") { texto(a, R.id.cardNome).startsWith("Rua XV de Novembro, ") }
        assertEquals("Centro — Blumenau", texto(a, R.id.cardMeta))
        tocar(a, -26.9135, -49.0660, longo = true)
        card("Local marcado")
        assertEquals("Ponto no mapa", texto(a, R.id.cardMeta))
    }

    // Um fix, a câmera vai até lá, o card não é destino (sem histórico)
    @Test fun minhaLocalizacao() {
        a.v<TextView>(R.id.fabLoc).performClick()
        gps(a, -26.9091, -49.0690)
        card("Rua Amazonas")
        assertEquals("Você está aqui", texto(a, R.id.cardMeta))
        assertEquals(-26.9091, mapa(a).cameraPosition.target!!.latitude, 1e-9)
        assertEquals(-49.0690, a.minhaPos!![0], 1e-9)
        assertFalse(a.getSharedPreferences("renrerix", 0).getString("hist", "").orEmpty().contains("Rua Amazonas"))
    }

    // Prévia de tempo de carro e a resposta velha que chega depois de o card trocar
    @Test fun previaDeTempoDeCarroNoCard() {
        a.minhaPos = doubleArrayOf(-49.0705, -26.9010)
        buscar(a, "Rua Hermann Hering, 1000")
        card("Rua Hermann Hering, 1000")
        esperar("ETA") { texto(a, R.id.cardMeta).matches(Regex("Endereço  ·  🚗 \\d+ min  ·  [\\d.,]+ k?m")) }
        val antes = texto(a, R.id.cardMeta)
        val velha = a.io.launch { a.previaTempoCarro(a.minhaPos!!, -26.9091, -49.0615, a.geracaoCard - 1, "Outro") }
        esperar("resposta velha") { velha.isCompleted }
        assertEquals(antes, texto(a, R.id.cardMeta))
    }

    // Chip da categoria, toque no lugar, ligar; o segundo toque no chip volta a todos
    @Test fun lugaresDaCategoria() {
        val chip = a.v<LinearLayout>(R.id.chips).getChildAt(0)
        assertEquals("⛽ Postos", (chip as TextView).text.toString())
        chip.performClick()
        esperar("postos") { feicoes(a, "lugares").map { it.getStringProperty("nome") } == listOf("Posto Itajaí", "Posto Garcia") }
        assertEquals("e-⛽", feicoes(a, "lugares")[0].getStringProperty("emo"))
        tocar(a, -26.9039, -49.0690)
        card("Posto Itajaí")
        clicarAcao(a, "Ligar")
        val ligar = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, ligar.action)
        assertEquals("tel:4733220001", ligar.dataString)
        chip.performClick()
        esperar("todos os lugares") { feicoes(a, "lugares").size == 11 }
    }

    // Incidentes, alertas e lugares da área visível; fabRadar desliga e liga os alertas
    @Test fun camadasEAlertas() {
        assertEquals(setOf("e-📷", "e-🚧", "e-🚦"), feicoes(a, "alertas").map { it.getStringProperty("emo") }.toSet())
        a.v<TextView>(R.id.fabRadar).performClick()
        esperar("alertas desligados") { feicoes(a, "alertas").isEmpty() }
        a.v<TextView>(R.id.fabRadar).performClick()
        esperar("alertas de volta") { feicoes(a, "alertas").size == 4 }
    }

    // Escolhe o tipo, toca no mapa, o incidente aparece na camada
    @Test fun reportarIncidente() {
        a.v<TextView>(R.id.fabReport).performClick()
        assertEquals("💥 Acidente", dialogo().listView.adapter.getItem(0))
        dialogo().listView.performItemClick(null, 0, 0)
        tocar(a, -26.9064, -49.0660)
        esperar("reportado") { texto(a, R.id.toast2) == "Reportado! 🙌" }
        esperar("incidente na camada") { feicoes(a, "incidentes").map { it.getStringProperty("emo") } == listOf("e-💥") }
    }

    // Histórico mais recente primeiro, sem repetir, com o tempo de carro; escolher abre o card
    @Test fun historicoComTempoDeCarro() {
        for (e in listOf("Rua Amazonas, 500", "Rua Nereu Ramos, 300", "Rua Amazonas, 500")) { buscar(a, e); card(e) }
        a.minhaPos = doubleArrayOf(-49.0705, -26.9010)
        a.v<TextView>(R.id.fabHist).performClick()
        val itens = dialogo().listView.adapter
        assertEquals(2, itens.count)
        esperar("ETA nas linhas") { (0..1).all { (itens.getItem(it) as String).matches(Regex("🕘  ·  \\d+ min\\n.+")) } }
        assertTrue((itens.getItem(0) as String).endsWith("\nRua Amazonas, 500"))
        dialogo().listView.performItemClick(null, 1, 1)
        card("Rua Nereu Ramos, 300")
    }

    // geo: com coordenadas, com rótulo e com endereço (este pela busca, num onNewIntent)
    @Test fun linksGeo() {
        val c = Robolectric.buildActivity(MapActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("geo:-26.9037,-49.0660"))).setup()
        a = c.get()
        esperar("card do geo") { texto(a, R.id.cardNome).startsWith("Rua XV de Novembro, ") }
        assertEquals("Aberto de outro aplicativo", texto(a, R.id.cardMeta))
        assertEquals(17.0, mapa(a).cameraPosition.zoom, 0.0)
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=-26.9064,-49.0645(Casa da Vó)")))
        card("Casa da Vó")
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("geo:-26.8990,-49.0645")))   // ponte: sem número de casa
        card("Ponte do Salto")
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=Rua+Amazonas,+500")))
        card("Rua Amazonas, 500")
        assertEquals("Rua Amazonas, 500", texto(a, R.id.campoBusca))
    }

    // O próximo estilo; imagens, fontes e o que mostravam voltam
    @Test fun trocarSkin() {
        val primeiro = a.estilo!!
        a.v<TextView>(R.id.fabSkin).performClick()
        esperar("novo estilo com lugares") { a.estilo !== primeiro && feicoes(a, "lugares").size == 11 }
        assertEquals(Cfg.estilos.values.toList()[1], a.estilo!!.uri)
        for (img in listOf("pin", "veic-seta", "veic-audi", "e-⛽")) assertNotNull(a.estilo!!.getImage(img))
        assertEquals(4, feicoes(a, "alertas").size)
    }

    // 401: a API recarrega a config (token certo na cópia salva) e repete a chamada uma vez
    @Test fun tokenVencidoRecarregaAConfig() {
        Cfg.token = "vencido"
        buscar(a, "Rua Amazonas, 500")
        card("Rua Amazonas, 500")
        assertEquals(TOKEN, Cfg.token)
    }
}
