/*
 * Runs the whole start-up flow under Robolectric. It does not name an activity class: it asks the
 * package manager for the launch intent and builds whatever activity that intent points to. It
 * then follows the intent the splash records when "entrar" is clicked and hands it to abrirMapa.
 * Finally it walks the visible view tree to collect its text.
 */
package com.renrerix.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// O início do app (README): sobe o stand-in da API, aponta a config salva pra ele, abre a activity
// de lançamento do manifest, toca em "entrar" e imprime o que a tela do mapa mostra.
@RunWith(RobolectricTestRunner::class)
class IniciarApp {
    @Test fun iniciar() {
        val api = prepararApp()
        val app = RuntimeEnvironment.getApplication()
        val lancador = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup() runs the activity through create, start and resume before the view lookups
        // below.
        val splash = Robolectric.buildActivity(Class.forName(lancador.component!!.className) as Class<SplashActivity>, lancador).setup().get()
        val entrar = splash.findViewById<Button>(R.id.entrar)
        esperar("botão entrar") { entrar.isEnabled }
        println("Splash: ${splash.findViewById<TextView>(R.id.titulo).text} — ${splash.findViewById<TextView>(R.id.sub).text}")
        entrar.performClick()
        // The click only records the started Intent. shadowOf(...).nextStartedActivity takes that
        // Intent, and abrirMapa builds the map activity from it.
        val a = abrirMapa(shadowOf(splash).nextStartedActivity)
        println("Tela: ${a.javaClass.simpleName}, câmera em ${mapa(a).cameraPosition.target}, estilo ${a.estilo?.uri}")
        println("Textos visíveis: " + textos(a.window.decorView).joinToString(" | "))
        println("No mapa: ${feicoes(a, "lugares").size} lugares, ${feicoes(a, "alertas").size} alertas (API em ${Cfg.api})")
        api.parar()
    }

    /**
     * Collects text depth-first in child order. A view that is not VISIBLE drops its whole
     * subtree. A TextView (EditText included) with blank text gives its hint instead, and gives
     * nothing when the hint is null.
     */
    private fun textos(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
        v is TextView -> listOfNotNull(v.text.toString().ifBlank { null } ?: v.hint?.toString())
        else -> emptyList()
    }
}
