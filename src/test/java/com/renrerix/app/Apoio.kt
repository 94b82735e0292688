package com.renrerix.app

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.renrerix.stub.ServidorApi
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.geojson.Feature
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

const val TOKEN = "tk-teste"

// Cfg é um objeto só na JVM dos testes: cada teste começa dos valores que ele tinha no primeiro
private val cfgInicial = Cfg.javaClass.declaredFields.filter { !java.lang.reflect.Modifier.isFinal(it.modifiers) }
    .onEach { it.isAccessible = true }.associateWith { it.get(Cfg) }
fun restaurarCfg() = cfgInicial.forEach { (campo, valor) -> campo.set(Cfg, valor) }

// Sobe o stand-in da API e grava a config salva (prefs renrerix, chave cfg) que aponta o app pra ele
fun prepararApp(extra: JSONObject.() -> Unit = {}): ServidorApi {
    restaurarCfg()
    val api = ServidorApi(TOKEN)
    val app = RuntimeEnvironment.getApplication()
    val cfg = JSONObject().put("api", "http://127.0.0.1:${api.porta}").put("token", TOKEN).apply(extra)
    app.getSharedPreferences("renrerix", Application.MODE_PRIVATE).edit().putString("cfg", cfg.toString()).commit()
    Cfg.ctxApp = null                      // como num processo novo: a config é lida de novo
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    return api
}

// Roda o loop principal até a condição valer (as respostas da API chegam em outras threads)
fun esperar(oQue: String, cond: () -> Boolean) {
    val fim = System.currentTimeMillis() + 15_000
    while (!cond()) {
        check(System.currentTimeMillis() < fim) { "não aconteceu: $oQue" }
        shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5)
    }
}

fun abrirMapa(intent: android.content.Intent? = null): MapActivity {
    val a = Robolectric.buildActivity(MapActivity::class.java, intent).setup().get()
    esperar("camadas do mapa") { feicoes(a, "lugares").isNotEmpty() }
    return a
}

fun mapa(a: MapActivity): MapLibreMap { var m: MapLibreMap? = null; a.mapView.getMapAsync { m = it }; esperar("mapa") { m != null }; return m!! }
fun feicoes(a: MapActivity, fonte: String): List<Feature> = a.src(fonte)?.querySourceFeatures(null).orEmpty()
fun texto(a: MapActivity, id: Int) = a.v<TextView>(id).text.toString()
fun visivel(a: MapActivity, id: Int) = a.v<View>(id).visibility == View.VISIBLE

fun tocar(a: MapActivity, lat: Double, lng: Double, longo: Boolean = false) {
    val p = mapa(a).projection.toScreenLocation(LatLng(lat, lng))
    val t = SystemClock.uptimeMillis()
    a.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0))
    if (longo) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
    a.mapView.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y, 0))
}

// Um fix do GPS entregue pelo LocationManager do Robolectric
fun gps(a: MapActivity, lat: Double, lng: Double) {
    val lm = a.getSystemService(LocationManager::class.java)
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
}

fun buscar(a: MapActivity, txt: String) {
    val campo = a.v<android.widget.EditText>(R.id.campoBusca)
    campo.setText(txt); campo.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
}

// Um botão criado em tempo de execução (ações do card), achado pelo rótulo
fun clicarAcao(a: MapActivity, rotulo: String) {
    val acoes = a.v<android.widget.LinearLayout>(R.id.cardAcoes)
    (0 until acoes.childCount).map { acoes.getChildAt(it) as TextView }.first { it.text == rotulo }.performClick()
}
