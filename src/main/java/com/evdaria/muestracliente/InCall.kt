/*
 * Tracks each telecom call under its own increasing integer ref and links those calls to the app's
 * screens through broadcasts. When a call is added it gets a ref and the Popup activity is started
 * with the number and ref. State changes, audio changes and removal go out as broadcasts that
 * carry the ref. Actions sent back with a ref are mapped to the call and applied by the receiver,
 * which is registered in onCreate and unregistered in onDestroy.
 */
package com.evdaria.muestracliente

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import android.telecom.VideoProfile
import android.util.Log
import androidx.core.content.ContextCompat

class InCall : InCallService() {
    /**
     * Incremented before each use, so the first call gets ref 1 and 0 never names a call.
     */
    private var ref = 0
    /**
     * Kept in step with refs so a call can be found from its ref and a ref from its call;
     * both are filled in onCallAdded and emptied in onCallRemoved.
     */
    private val llamadas: MutableMap<Int, Call> = mutableMapOf()
    private val refs: MutableMap<Call, Int> = mutableMapOf()

    /**
     * One callback is shared by every call, so the ref is looked up from the call. Only the
     * dialing, active and holding states are broadcast, and the active one also carries the
     * current audio state.
     */
    private val callCallback = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) {
            Log.i("llamada", "Call.Callback onStateChanged: " + call + ", state: " + state)
            when (state) {
                Call.STATE_DIALING -> sendBroadcast(Intent("marcando").putExtra("ref", refs[call]))
                Call.STATE_ACTIVE -> sendBroadcast(Intent("establecido").putExtra("ref", refs[call]).putExtra("audio", callAudioState))
                Call.STATE_HOLDING -> sendBroadcast(Intent("pausado").putExtra("ref", refs[call]))
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        val filtro = IntentFilter("colgar")
        filtro.addAction("coger")
        filtro.addAction("pausar")
        filtro.addAction("mute")
        filtro.addAction("press")
        filtro.addAction("unpress")
        filtro.addAction("altavoz")
        // The receiver is not exported, so it takes only broadcasts sent from within the app.
        ContextCompat.registerReceiver(this, mMessageReceiver, filtro, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onCallAdded(call: Call) {
        super.onCallAdded(call)
        ref++
        llamadas[ref] = call
        refs[call] = ref
        call.registerCallback(callCallback)
        Log.i("llamada", "onCallAdded: " + call)
        val popup = Intent(applicationContext, Popup::class.java)
        popup.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // The number is the part of the handle after the scheme, for example "123" from "tel:123",
        // and it is null when the call has no handle.
        popup.putExtra("telefono", call.details.handle?.schemeSpecificPart)
        popup.putExtra("ref", ref)
        ContextCompat.startActivity(applicationContext, popup, null)
    }

    override fun onCallAudioStateChanged(audioState: CallAudioState?) {
        super.onCallAudioStateChanged(audioState)
        sendBroadcast(Intent("audioCambiado").putExtra("audio", audioState))
    }

    override fun onCallRemoved(call: Call) {
        super.onCallRemoved(call)
        // The ref removed here also clears the reverse map and tells listeners in the "cierra"
        // broadcast which call ended.
        val refLlamada = refs.remove(call)
        llamadas.remove(refLlamada)
        Log.i("llamada", "onCallRemoved: " + call)
        call.unregisterCallback(callCallback)
        sendBroadcast(Intent("cierra").putExtra("ref", refLlamada))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate.
        unregisterReceiver(mMessageReceiver)
    }

    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // An intent without a "ref" extra falls back to 0, finds no call and is ignored.
            val llamada = llamadas[intent.getIntExtra("ref", 0)]
            if (llamada != null) {
                when (intent.action) {
                    "colgar" -> llamada.disconnect()
                    "coger" -> llamada.answer(VideoProfile.STATE_AUDIO_ONLY)
                    "pausar" -> if (llamada.state == Call.STATE_ACTIVE) {
                        // "pausar" toggles: an active call is held and any other call is unheld.
                        llamada.hold()
                    } else {
                        llamada.unhold()
                    }
                    "mute" -> {
                        // Mute is flipped from the current audio state for the whole service, not
                        // per call, and the new value is broadcast.
                        val mute: Boolean = !callAudioState.isMuted
                        setMuted(mute)
                        sendBroadcast(Intent("esMute").putExtra("mute", mute))
                    }
                    "press" -> {
                        // Without a "tecla" extra the tone for '0' is played, and it lasts until
                        // "unpress" stops it.
                        llamada.playDtmfTone(intent.getCharExtra("tecla", '0'))
                        Log.d("PULSADO", intent.getCharExtra("tecla", '0').toString())
                    }
                    "unpress" -> {
                        Log.d("DEPULSADO", "OK")
                        llamada.stopDtmfTone()
                    }
                    "altavoz" -> {
                        val soportadas = callAudioState.supportedRouteMask
                        Log.d("AUDIO", Integer.toBinaryString(soportadas))
                        // Next supported route after the current one, back to the first supported one when none is left
                        var ruta = callAudioState.route shl 1
                        // With the earpiece route (1) and a mask of 9 (earpiece and speaker),
                        // ruta tries 2, then 4, and stops at speaker (8); from speaker it reaches
                        // 16 and falls back to the lowest route in the mask, the earpiece.
                        while ((soportadas and ruta) == 0 && ruta <= CallAudioState.ROUTE_SPEAKER)
                            ruta = ruta shl 1
                        if (ruta > CallAudioState.ROUTE_SPEAKER) ruta = Integer.lowestOneBit(soportadas)
                        Log.d("AUDIOS", Integer.toBinaryString(ruta))
                        // The chosen route is reported back through onCallAudioStateChanged as an
                        // "audioCambiado" broadcast.
                        setAudioRoute(ruta)
                    }
                    else -> llamada.disconnect()
                }
            }
        }
    }
}
