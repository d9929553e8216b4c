/*
 * Reads a key from a JSON object as text, treating a missing key and JSON null as null.
 */
package com.evranix.rentalpsku

import org.json.JSONObject

internal class JsonGetter(private val json: JSONObject) : (String) -> String? {
    override fun invoke(key: String): String? =
        json.opt(key)?.takeIf { it != JSONObject.NULL }?.toString()
}
