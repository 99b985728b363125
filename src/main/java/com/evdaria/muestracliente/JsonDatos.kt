/*
 * Holds one record, read from JSON with kotlinx.serialization and passed between Android
 * components as a Parcelable.
 */
package com.evdaria.muestracliente

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import kotlinx.serialization.Serializable

/**
 * Only nombre and telefono are required; absent keys decode to empty strings or zero.
 */
@Serializable
@Parcelize
data class JsonDatos(
    val nombre:String,
    val telefono:String,
    val direccion:String="",
    val estados:String="",
    val num_fuera_plazo:Float=0f,
    val num_plazo:Float=0f,
    val fuera_plazo:Float=0f,
    val en_plazo:Float=0f,
    val ultimaConexion:String=""
): Parcelable
