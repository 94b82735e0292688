/*
 * Shows a splash screen whose texts are filled in from Cfg after Cfg.carregar runs on a background
 * thread, while the views fly in one after another. The enter button stays disabled until those
 * texts are set on the main thread. Tapping it opens MapActivity with a fade and closes the
 * splash.
 */
package com.renrerix.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashActivity : AppCompatActivity() {
    override fun onCreate(s: Bundle?) {
        super.onCreate(s); setContentView(R.layout.activity_splash)

        val logo = findViewById<View>(R.id.logo)
        val titulo = findViewById<TextView>(R.id.titulo)
        val sub = findViewById<TextView>(R.id.sub)
        val entrar = findViewById<Button>(R.id.entrar)
        val features = listOf(
            findViewById<View>(R.id.f1), findViewById(R.id.f2),
            findViewById(R.id.f3), findViewById(R.id.f4)
        )

        // Botão desabilitado até carregar a config e preencher os textos
        entrar.isEnabled = false
        CoroutineScope(Dispatchers.IO).launch {
            Cfg.carregar(this@SplashActivity)
            // Views may only be changed on the main thread, so the Cfg values are applied after
            // switching back from IO.
            withContext(Dispatchers.Main) {
                titulo.text = Cfg.splashTitulo
                sub.text = Cfg.splashSub
                entrar.text = Cfg.splashBotao
                entrar.isEnabled = true
            }
        }

        // entrada "voando", um item após o outro
        val itens = listOf(logo, titulo, sub) + features + listOf(entrar)
        // Each view starts hidden and 34 pixels lower, and each delay grows by 90 ms per index;
        // the enter button at index 7 starts at 120 + 630 = 750 ms.
        itens.forEachIndexed { i, v ->
            v.alpha = 0f; v.translationY = 34f
            v.animate().alpha(1f).translationY(0f)
                .setStartDelay(120L + i * 90L).setDuration(430).start()
        }
        // logo respira suave
        logo.animate().scaleX(1.05f).scaleY(1.05f).setStartDelay(900).setDuration(1400)
            .withEndAction { logo.animate().scaleX(1f).scaleY(1f).setDuration(1400).start() }.start()

        entrar.setOnClickListener {
            startActivity(Intent(this, MapActivity::class.java))
            // The fade replaces the default transition for the activity just started.
            @Suppress("DEPRECATION") overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            // Finishing means pressing back from the map does not return to the splash.
            finish()
        }
    }
}
