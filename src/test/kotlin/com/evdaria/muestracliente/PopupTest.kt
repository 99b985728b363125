/*
 * Robolectric tests of which caller details Popup shows, from the device's contacts and from the
 * client server. Contactos is registered under the Contacts authority and answers every query with
 * the same single row. abre opens a popup, waits for the threads it started, and returns its
 * filled text fields by view name. The second test runs ServidorClientes.java in a separate JVM on
 * the port named in the preferences, and checks the fields while that server answers and after it
 * has stopped.
 */
package com.evdaria.muestracliente

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import java.net.Socket

/** The host's Contacts, holding one number written with spaces. */
class Contactos : ContentProvider() {
    override fun onCreate() = true
    /**
     * The same row comes back whatever the uri, selection or arguments, and addRow needs the
     * projection to ask for exactly two columns. Since 699000000 still shows no name, it is the
     * popup's own comparison with the returned "600 11 22 33" that decides whether the name is
     * shown.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(projection).apply { addRow(arrayOf("Ana (agenda)", "600 11 22 33")) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class PopupTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The port is free but closed, so lookups fail until the second test starts ServidorClientes
     * on it.
     */
    private val puerto = ServerSocket(0).use { it.localPort }

    init {
        // Registered again for each new test instance, so every popup finds the Contactos row.
        Robolectric.setupContentProvider(Contactos::class.java, ContactsContract.AUTHORITY)
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
            .putString("servidor", "http://127.0.0.1:$puerto").putString("webid", "w1").commit()
    }

    /** Opens the popup as InCall does and waits, with a bound, for its lookup on the server. */
    private fun abre(numero: String): Map<String, String> {
        // Threads are listed before the popup opens, so the ones it starts can be picked out
        // afterwards.
        val antes = Thread.getAllStackTraces().keys
        val intent = Intent(app, Popup::class.java).putExtra("telefono", numero).putExtra("ref", 1)
        val popup = Robolectric.buildActivity(Popup::class.java, intent).setup().get()
        (Thread.getAllStackTraces().keys - antes).filter { it.name.startsWith("Thread-") }.forEach { it.join(10_000) }
        // Results posted back from those threads run only when the main looper is drained.
        shadowOf(Looper.getMainLooper()).idle()
        // Each field's view id is found by its name. Empty texts are dropped, so the map holds
        // only the fields the popup filled.
        return listOf("telefono", "nombre", "direccion", "estado", "conexion", "pagosEnPlazo", "pagosFueraPlazo")
            .associateWith { popup.findViewById<TextView>(app.resources.getIdentifier(it, "id", app.packageName)).text.toString() }
            .filterValues { it.isNotEmpty() }
    }

    @Test
    fun muestraElNombreDeLaAgenda() {
        assertEquals(mapOf("telefono" to "600112233", "nombre" to "Ana (agenda)"), abre("600112233"))
        assertEquals(mapOf("telefono" to "699000000"), abre("699000000"))
    }

    @Test
    fun muestraLosDatosDelServidorOSeQuedaConLosSuyos() {
        val stub = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
            "stubs/ServidorClientes.java", "$puerto", "stubs/clientes.tsv").inheritIO().start()
        try {
            // Tries to connect every 100 ms for at most 30 seconds, until the server accepts
            // connections.
            val hasta = System.currentTimeMillis() + 30_000
            while (runCatching { Socket("127.0.0.1", puerto).close() }.isFailure && System.currentTimeMillis() < hasta)
                Thread.sleep(100)
            assertEquals(mapOf("telefono" to "911223344", "nombre" to "Luis Gómez", "direccion" to "Av. del Puerto 22, Valencia",
                "estado" to "Activo", "conexion" to "2026-12-01 10:15", "pagosEnPlazo" to "3: 120€",
                "pagosFueraPlazo" to "1: 35.5€"), abre("911223344"))
            // The stub holds 600112233 for webid w2 alone.
            assertEquals(mapOf("telefono" to "600112233", "nombre" to "Ana (agenda)"), abre("600112233"))
        } finally {
            // Stops the server and waits for its process to end, so the closing check sees the
            // server unreachable.
            stub.destroy()
            stub.waitFor()
        }
        // With no server, the lookup fails and the popup still shows the contacts name.
        assertEquals(mapOf("telefono" to "600112233", "nombre" to "Ana (agenda)"), abre("600112233"))
    }
}
