// Stand-in for Firebase Realtime Database: a read-only tree from the JSON file that the system
// property firebase.database names (default stubs/database.json), read anew on each request.
// Listeners are called on the main thread; an unreadable file calls onCancelled.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import java.io.File
import org.json.JSONObject

class FirebaseDatabase private constructor() {
    fun getReference(path: String) = DatabaseReference(path)

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseDatabase()
    }
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError(val message: String)

class DatabaseReference(private val path: String) {
    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        Handler(Looper.getMainLooper()).post {
            val root = try {
                JSONObject(File(System.getProperty("firebase.database", "stubs/database.json")).readText())
            } catch (e: Exception) {
                return@post listener.onCancelled(DatabaseError(e.toString()))
            }
            listener.onDataChange(DataSnapshot(null, root).child(path))
        }
    }
}

class DataSnapshot(val key: String?, private val value: Any?) {
    /** Children in Firebase's key order: integer keys by value first, then the others by name. */
    val children: Iterable<DataSnapshot>
        get() = (value as? JSONObject)?.keys()?.asSequence()
            ?.sortedWith(compareBy({ it.toIntOrNull() == null }, { it.toIntOrNull() }, { it }))
            ?.map { child(it) }?.toList() ?: emptyList()

    fun child(path: String): DataSnapshot = path.split('/').filter { it.isNotEmpty() }
        .fold(this) { node, name -> DataSnapshot(name, (node.value as? JSONObject)?.opt(name)) }

    /** Converts as Firebase does: any number to an int (truncated, within 32 bits) or a double; else the type must match. */
    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(type: Class<T>): T? {
        val v = value.takeIf { it != null && it != JSONObject.NULL } ?: return null
        return when (type) {
            Int::class.javaPrimitiveType, Int::class.javaObjectType -> (v as? Number)?.let {
                // This throws IllegalStateException here, where Firebase throws DatabaseException.
                if (it.toDouble() in Int.MIN_VALUE.toDouble()..Int.MAX_VALUE.toDouble()) it.toInt()
                else error("Numeric value out of 32-bit integer range: $it")
            }
            Double::class.javaPrimitiveType, Double::class.javaObjectType -> (v as? Number)?.toDouble()
            else -> v.takeIf { type.isInstance(it) }
        } as T? ?: error("Failed to convert a value of type ${v.javaClass.name} to ${type.name}")
    }
}
