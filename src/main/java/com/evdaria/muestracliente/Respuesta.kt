package com.evdaria.muestracliente

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.net.URL

/**
 * The client server's answer: result holds the client's data when status is "ok".
 */
@Serializable
data class Respuesta(val status: String = "", val result: JsonDatos? = null)

private val json = Json { ignoreUnknownKeys = true }

/**
 * Asks the client server with a GET of url. When it can't be reached or its answer can't be read, the
 * status is "error", so callers keep what they show.
 */
fun get(url: String): Respuesta =
    try {
        json.decodeFromString<Respuesta>(URL(url).readText())
    } catch (e: Exception) {
        Respuesta("error")
    }
