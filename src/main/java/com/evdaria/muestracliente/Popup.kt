/*
 * Shows an in-call screen for one call, identified by the integer ref passed in the launching
 * intent, and keeps it in step with that call through broadcasts inside the app. Each button sends
 * a broadcast scoped to this package that carries the same ref. A broadcast with a different
 * nonzero ref is ignored. On each resume the screen holds a proximity wake lock and fetches
 * customer data from the configured server on a worker thread, then posts the result to the views;
 * onCreate fills the caller name from local contacts. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.evdaria.muestracliente

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.provider.ContactsContract
import android.telecom.CallAudioState
import android.telephony.PhoneNumberUtils
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.loader.content.CursorLoader

import kotlin.concurrent.thread

class Popup : AppCompatActivity() {

    /**
     * Created again on every onResume and released in onPause, so at most one lock from this
     * screen is held while it is in the foreground.
     */
    private var proximo: PowerManager.WakeLock? = null
    /**
     * Id of the call this screen belongs to, read from the launching intent in onCreate; it stays
     * 0 when that extra is missing.
     */
    private var ref=0

    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val nref=intent.getIntExtra("ref",0)
            // A ref of 0 or no ref applies to every popup, while a nonzero ref must match. For
            // example, with ref 5 a broadcast carrying 7 is dropped, and one carrying 0 is
            // handled.
            if(nref!=0) {
                if(nref!=ref) return
            }
            when (intent.action) {
                "pausado" -> {
                    findViewById<ImageButton>(R.id.btn_pausa)
                        .setImageResource(R.drawable.ic_phone_paused_black_36dp)
                }
                "esMute" -> {
                    findViewById<ImageButton>(R.id.btn_mute).apply {
                        setImageResource(
                            if (intent.getBooleanExtra("mute", false))
                                R.drawable.ic_mic_off_black_36dp
                            else
                                R.drawable.ic_mic_black_36dp
                        )
                    }
                }
                "audioCambiado" -> {
                    putAudio(intent.getParcelableExtra("audio"))
                }
                "marcando" -> {
                    findViewById<View>(R.id.buttonAnswer).visibility = View.INVISIBLE
                }
                "cierra" -> {
                    finish()
                }
                else -> {
                    // Only "establecido" reaches this branch, since every other registered action
                    // has its own case. The check is read before the panel is made visible below;
                    // read afterwards, it would always be true and the chronometer base would
                    // never be set.
                    val enCurso = findViewById<View>(R.id.en_llamada).visibility == View.VISIBLE
                    findViewById<View>(R.id.buttonAnswer).visibility = View.INVISIBLE
                    findViewById<View>(R.id.buttonHangup).visibility = View.INVISIBLE
                    findViewById<View>(R.id.en_llamada).visibility = View.VISIBLE
                    findViewById<ImageButton>(R.id.btn_pausa)
                        .setImageResource(R.drawable.ic_pause_black_36dp)
                    putAudio(intent.getParcelableExtra("audio"))
                    findViewById<Chronometer>(R.id.tiempoLlamada).apply {
                        // Resuming from hold keeps the time counted since the call was first active.
                        if (!enCurso) base = SystemClock.elapsedRealtime()
                        start()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The flags are added only below API 27; from that level on, nothing here sets screen-on
        // or lock-screen behaviour.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O_MR1) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }

        val filter = IntentFilter("establecido")
        filter.addAction("cierra")
        filter.addAction("pausado")
        filter.addAction("esMute")
        filter.addAction("marcando")
        filter.addAction("audioCambiado")
        // Not exported, so other apps cannot deliver these actions to this receiver.
        ContextCompat.registerReceiver(this, mMessageReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        setContentView(R.layout.activity_popup)

        // A missing number becomes an empty string, which is shown and matched against contacts as
        // it is.
        val phone = intent.getStringExtra("telefono")?:""

        registraEventos()
        // The click listeners set above read this field when clicked, not when registered, so they
        // see the value assigned here.
        ref=intent.getIntExtra("ref",0)
        Log.d("REF",ref.toString())



        findViewById<TextView>(R.id.telefono).text=phone
        // The name is looked up only when the layout leaves it blank. The contacts query in
        // findCallerName runs synchronously on the main thread.
        if (findViewById<TextView>(R.id.nombre).text == "")
            findViewById<TextView>(R.id.nombre).text=findCallerName(phone)
    }

    override fun onResume() {
        super.onResume()
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // While something covers the proximity sensor, this lock turns the screen off, for example
        // when the phone is held to the ear.
        proximo = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "1")
        proximo!!.acquire()
        // The server lookup repeats on every resume, not only on the first launch.
        intent.getStringExtra("telefono")?.let {
            getBotijo(it)
        }
    }

    override fun onPause() {
        super.onPause()
        proximo?.let{
            // A non-held lock is not released, because releasing a reference-counted wake lock
            // that is not held throws.
            if (it.isHeld) {
                it.release()
            }
        }
    }

    private fun carga(d:JsonDatos) {
        // carga is called from the worker thread started in getBotijo, so the view updates are
        // moved to the UI thread.
        runOnUiThread {
            findViewById<TextView>(R.id.nombre).text = d.nombre
            findViewById<TextView>(R.id.telefono).text = d.telefono
            findViewById<TextView>(R.id.direccion).text = d.direccion
            findViewById<TextView>(R.id.estado).text = d.estados
            findViewById<TextView>(R.id.conexion).text = d.ultimaConexion
            // Whole numbers lose the trailing ".0": 3.0f gives "3", while 12.5f gives "12.5".
            val cifra = { f: Float -> if (f % 1 == 0f) f.toLong().toString() else f.toString() }
            // This shows a count followed by an amount. With num_plazo 3 and en_plazo 45.5 the
            // text is "3: 45.5€".
            findViewById<TextView>(R.id.pagosEnPlazo).text = "${cifra(d.num_plazo)}: ${cifra(d.en_plazo)}€"
            findViewById<TextView>(R.id.pagosFueraPlazo).text = "${cifra(d.num_fuera_plazo)}: ${cifra(d.fuera_plazo)}€"
        }
    }

    private fun getBotijo(phoneNr: String) {
        val datos = getSharedPreferences("config", Context.MODE_PRIVATE)
        // If no webid was ever stored, an empty webid is sent in the query.
        val webid = datos.getString("webid","")
        val servidor = datos.getString("servidor","https://api.example:8443")
        // thread() starts the thread itself
        thread {
            Log.d("BOTIJO","Preguntando a bot")
            get("$servidor/api/muestraCliente/get?tel=$phoneNr&webid=$webid").apply {
                // The views change only when the response has status "ok" and a non-null result;
                // any other response leaves the screen as it is.
                if (status=="ok" && result != null){
                    Log.d("BOTIJO","resultado")
                    carga(result)
                }
            }
        }
    }

    /**
     * Each call control broadcasts an action with the ref, so whoever handles the call can tell
     * which call a press targets.
     */
    private fun registraEventos() {
        findViewById<View>(R.id.buttonAnswer).setOnClickListener {
            sendBroadcast(Intent("coger").setPackage(packageName).putExtra("ref",ref))
        }
        findViewById<View>(R.id.buttonHangup).setOnClickListener {
            sendBroadcast(Intent("colgar").setPackage(packageName).putExtra("ref",ref))
        }
        findViewById<View>(R.id.btn_colgar).setOnClickListener {
            sendBroadcast(Intent("colgar").setPackage(packageName).putExtra("ref",ref))
        }
        findViewById<View>(R.id.btn_pausa).setOnClickListener {
            sendBroadcast(Intent("pausar").setPackage(packageName).putExtra("ref",ref))
        }
        findViewById<View>(R.id.btn_mute).setOnClickListener {
            sendBroadcast(Intent("mute").setPackage(packageName).putExtra("ref",ref))
        }
        findViewById<View>(R.id.btn_altavoz).setOnClickListener {
            sendBroadcast(Intent("altavoz").setPackage(packageName).putExtra("ref",ref))
        }
        findViewById<View>(R.id.btn_contactos).setOnClickListener {
            val intent = Intent(ContactsContract.Intents.Insert.ACTION).apply {
                type = ContactsContract.Contacts.CONTENT_TYPE
                putExtra(ContactsContract.Intents.Insert.PHONE, findViewById<TextView>(R.id.telefono).text)
            }
            startActivity(intent)
        }
        findViewById<View>(R.id.btn_Pad).setOnClickListener {
            findViewById<View>(R.id.dialpad).apply {
                visibility = View.VISIBLE
            }
        }
        // Each child of the dialpad is cast to LinearLayout as a row. Inside a row, an image
        // button hides the pad and every other child is treated as a key.
        findViewById<ViewGroup>(R.id.dialpad).children.forEach { linear ->
            (linear as LinearLayout).children.forEach { button ->
                if (button is AppCompatImageButton) {
                    button.setOnClickListener {
                        findViewById<View>(R.id.dialpad).apply {
                            visibility = View.GONE
                        }
                    }
                } else {
                    button.setOnTouchListener(object : View.OnTouchListener {
                        override fun onTouch(view: View, event: MotionEvent?): Boolean {
                            // Every key that is not an image button must be an AppCompatButton, or
                            // this cast throws.
                            view as AppCompatButton
                            when (event?.action) {
                                MotionEvent.ACTION_DOWN -> {
                                    // The first character of the key's label is sent on press, so
                                    // a key labelled "5" sends '5'. Release sends "unpress", which
                                    // marks where the press ends.
                                    sendBroadcast(Intent("press")
                                                .setPackage(packageName)
                                                .putExtra("tecla",view.text[0])
                                                .putExtra("ref",ref))
                                }
                                MotionEvent.ACTION_UP -> {
                                    sendBroadcast(Intent("unpress").setPackage(packageName).putExtra("ref",ref))
                                }
                            }
                            // The event is handed back to the button's own handling, so its
                            // pressed state and click behaviour still work.
                            return view.onTouchEvent(event)
                        }
                    })
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This matches the registration done in onCreate.
        unregisterReceiver(mMessageReceiver)
    }

    private fun findCallerName(number: String): String {
        val uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER
        )
        // normalizeNumber drops formatting characters, so "600-112-233" and "600 112 233" both
        // become "600112233" and compare equal.
        val normalizedNumber = PhoneNumberUtils.normalizeNumber(number)

        // No selection is passed, so every phone row is read and compared in the loop below, and
        // the first match wins. loadInBackground runs on the calling thread.
        val loader = CursorLoader(this, uri, projection, null, null, null)

        val cursor = loader.loadInBackground()

        if (cursor != null) cursor.use {
            while (cursor.moveToNext()) {
                if (PhoneNumberUtils.normalizeNumber(cursor.getString(1)) == normalizedNumber) {
                    // The index is found from the projection's first column, which is the display
                    // name.
                    return cursor.getString(cursor.getColumnIndex(projection[0]))
                } else Log.d("ESNUMERO", cursor.getString(1))
            }
        }
        // An empty result, from no match or a null cursor, leaves the name field blank.
        return ""
    }

    private fun putAudio(cs: CallAudioState?){
        // A null audio state leaves the current route icon as it is.
        if (cs==null) return
        findViewById<ImageButton>(R.id.btn_altavoz).setImageResource(
            when (cs.route) {
                CallAudioState.ROUTE_BLUETOOTH -> R.drawable.route_bluetooth
                CallAudioState.ROUTE_EARPIECE -> R.drawable.route_hearpiece
                CallAudioState.ROUTE_WIRED_HEADSET -> R.drawable.route_head
                else -> R.drawable.ic_volume_up_black_36dp
            }
        )
    }
}
