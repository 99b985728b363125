/*
 * Robolectric tests that hand fake telecom calls to the InCall service and check the Popup
 * activity it starts for each one. Each Call is built by reflection around an InCallAdapter whose
 * binder side is a dynamic proxy, so every command a popup button sends to telecom is recorded as
 * text in enviado and compared in order. entra adds a call and then builds the popup from the
 * intent InCall started, and estado reports a call state the way telecom would. After each step
 * the main looper is drained so that posted UI work has run before the assertions.
 */
package com.evdaria.muestracliente

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallAdapter
import android.telecom.Phone
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.TextView
import com.android.internal.telecom.IInCallAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.lang.reflect.Proxy
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class LlamadaTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new LlamadaTest for each test method, so each test gets its own InCall and
     * its own enviado list.
     */
    private val service = Robolectric.setupService(InCall::class.java)
    /** What the calls sent to telecom, as "method callId args". */
    private val enviado = mutableListOf<String>()

    /**
     * The server preference is written before any popup is created, and commit writes it
     * synchronously, so the popup already finds it when it reads the preferences.
     */
    init {
        // ServerSocket(0) takes a port the OS reports as free, and use closes it again at once, so
        // nothing in the test listens there and any server lookup from a popup fails to connect.
        val puerto = ServerSocket(0).use { it.localPort }
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("servidor", "http://127.0.0.1:$puerto").commit()
    }

    /**
     * Builds a real android.telecom.Call through its non-public constructor, using the given id as
     * the call id, so the commands recorded for it carry that id.
     */
    private fun llamada(id: String, numero: String?): Call {
        // Every method invoked on the adapter's binder interface is logged as its name followed by
        // its arguments, joined by spaces; answerCall("c2", 0) becomes "answerCall c2 0".
        val proxy = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInCallAdapter::class.java)) { _, m, args ->
            enviado += listOf(m.name, *(args ?: arrayOf())).joinToString(" ")
            null
        }
        val adapter = InCallAdapter(proxy as IInCallAdapter)
        val call = ReflectionHelpers.callConstructor(Call::class.java,
            ClassParameter.from(Phone::class.java, null), ClassParameter.from(String::class.java, id),
            ClassParameter.from(InCallAdapter::class.java, adapter), ClassParameter.from(String::class.java, "tel"),
            ClassParameter.from(Int::class.javaPrimitiveType, 34))
        // A null number leaves the call's handle null, which is how the tests model a conference
        // call.
        shadowOf(call).setDetails(CallDetailsBuilder.newBuilder().setHandle(numero?.let { Uri.parse("tel:$it") }).build())
        return call
    }

    /** Hands the call to InCall as telecom would and opens the popup that InCall started. */
    private fun entra(call: Call): ActivityController<Popup> {
        // nextStartedActivity removes the intent from the queue of started activities, so this
        // must come right after the onCallAdded that started it; setup then runs create, start and
        // resume so the views and listeners exist.
        service.onCallAdded(call)
        return Robolectric.buildActivity(Popup::class.java, shadowOf(app).nextStartedActivity).setup()
    }

    /**
     * setState alone changes what the call reports but notifies no one; triggerStateChanged runs
     * the registered callbacks, and idle lets the UI changes they post take effect.
     */
    private fun estado(call: Call, state: Int) {
        shadowOf(call).setState(state)
        shadowOf(call).triggerStateChanged(state)
        idle()
    }

    /**
     * Runs every task queued on the main looper, which Robolectric does not run on its own.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Clicks and then drains the looper, so the effects of the click are in place before the next
     * assertion.
     */
    private fun Popup.pulsa(id: Int) = findViewById<View>(id).performClick().also { idle() }
    /**
     * Gives the resource id the button's drawable was created from, so it can be compared with
     * R.drawable constants.
     */
    private fun Popup.icono(id: Int) = shadowOf(findViewById<ImageButton>(id).drawable).createdFromResId
    private fun Popup.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun cadaLlamadaAbreSuPopupConElNumero() {
        service.onCallAdded(llamada("c1", "600112233"))
        val primera = shadowOf(app).nextStartedActivity
        service.onCallAdded(llamada("c2", "911223344"))
        val segunda = shadowOf(app).nextStartedActivity
        assertEquals(Popup::class.java.name, primera.component!!.className)
        assertEquals("600112233" to 1, primera.getStringExtra("telefono") to primera.getIntExtra("ref", 0))
        assertEquals("911223344" to 2, segunda.getStringExtra("telefono") to segunda.getIntExtra("ref", 0))
        val popup = Robolectric.buildActivity(Popup::class.java, primera).setup().get()
        assertEquals("600112233", popup.findViewById<TextView>(R.id.telefono).text.toString())
        // A conference call has no handle: its popup still opens, with no number.
        service.onCallAdded(llamada("c3", null))
        // A call with a null handle still starts a popup, and it takes the next ref, 3.
        assertEquals(3, shadowOf(app).nextStartedActivity.getIntExtra("ref", 0))
    }

    @Test
    fun cogerYColgarLleganASuLlamada() {
        val primera = entra(llamada("c1", "600112233")).get()
        val segunda = entra(llamada("c2", "911223344")).get()
        segunda.pulsa(R.id.buttonAnswer)
        primera.pulsa(R.id.buttonHangup)
        segunda.pulsa(R.id.btn_colgar)
        assertEquals(listOf("answerCall c2 0", "disconnectCall c1", "disconnectCall c2"), enviado)
    }

    @Test
    fun pausaYReanudaConSuIcono() {
        val call = llamada("c1", "600112233")
        val popup = entra(call).get()
        estado(call, Call.STATE_ACTIVE)
        popup.pulsa(R.id.btn_pausa)
        estado(call, Call.STATE_HOLDING)
        assertEquals(R.drawable.ic_phone_paused_black_36dp, popup.icono(R.id.btn_pausa))
        popup.pulsa(R.id.btn_pausa)
        estado(call, Call.STATE_ACTIVE)
        assertEquals(R.drawable.ic_pause_black_36dp, popup.icono(R.id.btn_pausa))
        assertEquals(listOf("holdCall c1", "unholdCall c1"), enviado)
    }

    @Test
    fun muteCambiaElServicioYElIcono() {
        val popup = entra(llamada("c1", "600112233")).get()
        popup.pulsa(R.id.btn_mute)
        assertTrue(service.callAudioState.isMuted)
        assertEquals(R.drawable.ic_mic_off_black_36dp, popup.icono(R.id.btn_mute))
        popup.pulsa(R.id.btn_mute)
        assertFalse(service.callAudioState.isMuted)
        assertEquals(R.drawable.ic_mic_black_36dp, popup.icono(R.id.btn_mute))
    }

    @Test
    fun altavozPasaAlSiguienteAudioYVuelveAlAuricular() {
        shadowOf(service).setSupportedRouteMask(CallAudioState.ROUTE_EARPIECE or CallAudioState.ROUTE_SPEAKER)
        val popup = entra(llamada("c1", "600112233")).get()
        popup.pulsa(R.id.btn_altavoz)
        assertEquals(CallAudioState.ROUTE_SPEAKER, service.callAudioState.route)
        service.onCallAudioStateChanged(service.callAudioState)
        idle()
        assertEquals(R.drawable.ic_volume_up_black_36dp, popup.icono(R.id.btn_altavoz))
        popup.pulsa(R.id.btn_altavoz)
        assertEquals(CallAudioState.ROUTE_EARPIECE, service.callAudioState.route)
        service.onCallAudioStateChanged(service.callAudioState)
        idle()
        assertEquals(R.drawable.route_hearpiece, popup.icono(R.id.btn_altavoz))
        // With a headset plugged in there is no earpiece: from the speaker it goes back to the headset.
        shadowOf(service).setSupportedRouteMask(CallAudioState.ROUTE_WIRED_HEADSET or CallAudioState.ROUTE_SPEAKER)
        service.setAudioRoute(CallAudioState.ROUTE_SPEAKER)
        popup.pulsa(R.id.btn_altavoz)
        assertEquals(CallAudioState.ROUTE_WIRED_HEADSET, service.callAudioState.route)
    }

    @Test
    fun tecladoEnviaTonosYSeCierra() {
        val popup = entra(llamada("c1", "600112233")).get()
        popup.pulsa(R.id.btn_Pad)
        assertTrue(popup.visible(R.id.dialpad))
        val filas = popup.findViewById<ViewGroup>(R.id.dialpad)
        val cinco = (filas.getChildAt(1) as ViewGroup).getChildAt(1)
        for (accion in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            cinco.dispatchTouchEvent(MotionEvent.obtain(0, 0, accion, 0f, 0f, 0))
            idle()
        }
        assertEquals(listOf("playDtmfTone c1 5", "stopDtmfTone c1"), enviado)
        (filas.getChildAt(3) as ViewGroup).getChildAt(3).performClick()
        assertEquals(View.GONE, filas.visibility)
    }

    @Test
    fun guardaElNumeroEnContactos() {
        val popup = entra(llamada("c1", "600112233")).get()
        popup.pulsa(R.id.btn_contactos)
        val insert = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, insert.action)
        assertEquals("600112233", insert.getCharSequenceExtra(ContactsContract.Intents.Insert.PHONE).toString())
    }

    @Test
    fun elEstadoDeLaLlamadaSeVeYSoloCierraSuPopup() {
        val call = llamada("c1", "600112233")
        val popup = entra(call)
        val otro = entra(llamada("c2", "911223344"))
        estado(call, Call.STATE_DIALING)
        assertFalse(popup.get().visible(R.id.buttonAnswer))
        assertTrue(otro.get().visible(R.id.buttonAnswer))
        service.setAudioRoute(CallAudioState.ROUTE_WIRED_HEADSET)
        estado(call, Call.STATE_ACTIVE)
        with(popup.get()) {
            assertFalse(visible(R.id.buttonHangup))
            assertTrue(visible(R.id.en_llamada))
            // The chronometer's started flag is read from its private field by reflection.
            assertTrue(ReflectionHelpers.getField<Boolean>(findViewById<Chronometer>(R.id.tiempoLlamada), "mStarted"))
            assertEquals(R.drawable.route_head, icono(R.id.btn_altavoz))
        }
        assertFalse(otro.get().visible(R.id.en_llamada))
        service.onCallRemoved(call)
        idle()
        assertTrue(popup.get().isFinishing)
        assertFalse(otro.get().isFinishing)
    }

    @Test
    fun apagaLaPantallaSoloMientrasEstaDelante() {
        val popup = entra(llamada("c1", "600112233"))
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertEquals(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, ReflectionHelpers.getField<Int>(lock, "mFlags"))
        assertTrue(lock.isHeld)
        popup.pause()
        assertFalse(lock.isHeld)
    }
}
