package com.selvotro.io

/**
 * Builder for one compact JSON object, `{"key":value,...}` in insertion order, with no space after
 * the colon: SessionScanner and SessionRepair.longField read the values back by that form.
 */
class JsonObj {

    private val fields = StringBuilder()

    fun put(key: String, value: String): JsonObj = putRaw(key, Json.quote(value))

    fun put(key: String, value: Number): JsonObj = putRaw(key, value.toString())

    fun put(key: String, value: Boolean): JsonObj = putRaw(key, value.toString())

    /** Inserts [json] as given: an object, an array or a literal that is already JSON text. */
    fun putRaw(key: String, json: String): JsonObj {
        if (fields.isNotEmpty()) fields.append(',')
        fields.append(Json.quote(key)).append(':').append(json)
        return this
    }

    fun build(): String = "{$fields}"
}
