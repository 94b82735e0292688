package com.renrerix.app

import android.widget.Button
import android.widget.TextView
import com.renrerix.stub.ServidorApi
import org.json.JSONArray
import java.io.IOException
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private var portao = CountDownLatch(0)
private class Segura : URLStreamHandler() {
    override fun openConnection(u: URL): URLConnection { portao.await(); throw IOException("sem rede") }
}

@RunWith(RobolectricTestRunner::class)
class AbrirAppTest {
    private lateinit var api: ServidorApi
    @Before fun antes() {
        api = prepararApp {
            put("centro", JSONObject().put("lat", -26.9064).put("lng", -49.0645).put("zoom", 15.5))
            put("textos", JSONObject().put("splash_titulo", "Mapa Teste").put("splash_sub", "Sub teste").put("splash_botao", "Bora"))
        }
    }
    @After fun depois() = api.parar()

    // Splash com os textos da config, botão só depois de carregar, e o mapa no centro da config
    @Test fun splashAbreOMapaNoCentroDaConfig() {
        // segura a busca da config remota (https) até o botão ser conferido
        val remota = CountDownLatch(1)
        runCatching { URL.setURLStreamHandlerFactory { p -> if (p == "https") Segura() else null } }
        portao = remota
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val entrar = splash.findViewById<Button>(R.id.entrar)
        assertFalse(entrar.isEnabled)
        remota.countDown()
        esperar("config carregada") { entrar.isEnabled }
        assertEquals("Mapa Teste", splash.findViewById<TextView>(R.id.titulo).text.toString())
        assertEquals("Sub teste", splash.findViewById<TextView>(R.id.sub).text.toString())
        assertEquals("Bora", entrar.text.toString())

        entrar.performClick()
        val proxima = shadowOf(splash).nextStartedActivity
        assertEquals(MapActivity::class.java.name, proxima.component!!.className)
        assertTrue(splash.isFinishing)
        val a = abrirMapa(proxima)
        val c = mapa(a).cameraPosition
        assertEquals(-26.9064, c.target!!.latitude, 1e-9)
        assertEquals(-49.0645, c.target!!.longitude, 1e-9)
        assertEquals(15.5, c.zoom, 1e-9)
    }

    // A cópia salva preenche cada parte da config; uma cópia que não é JSON não muda nada
    @Test fun configSalvaAplicaCadaCampoEUmaQuebradaNaoMudaNada() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences("renrerix", 0)
        val cfg = JSONObject(prefs.getString("cfg", null)!!)
            .put("cidade", "Gaspar").put("uf", "SC").put("skin_padrao", "noite")
            .put("estilos", JSONObject().put("noite", "https://estilos.test/noite.json"))
            .put("nav", JSONObject().put("zoom", 17.0).put("recalc_m", 90.0))
            .put("categorias", JSONArray().put(JSONArray().put("Postos").put("Posto").put("⛽")))
            .put("reports", JSONArray().put(JSONArray().put("obra").put("🚧").put("Obra")))
        prefs.edit().putString("cfg", cfg.toString()).commit()
        Cfg.carregar(app)
        assertEquals("http://127.0.0.1:${api.porta}", Cfg.api)
        assertEquals(TOKEN, Cfg.token)
        assertEquals("Gaspar", Cfg.cidade)
        assertEquals(mapOf("noite" to "https://estilos.test/noite.json"), Cfg.estilos)
        assertEquals("noite", Cfg.skinPadrao)
        assertEquals(-26.9064, Cfg.centroLat, 0.0)
        assertEquals(17.0, Cfg.navZoom, 0.0)
        assertEquals(90.0, Cfg.recalcM, 0.0)
        assertEquals(listOf(Triple("Postos", "Posto", "⛽")), Cfg.categorias)
        assertEquals(listOf(Triple("obra", "🚧", "Obra")), Cfg.reports)
        assertEquals("Bora", Cfg.splashBotao)

        prefs.edit().putString("cfg", "{quebrado").commit()
        Cfg.carregar(app)
        assertEquals("Gaspar", Cfg.cidade)
        assertEquals(90.0, Cfg.recalcM, 0.0)
    }
}
