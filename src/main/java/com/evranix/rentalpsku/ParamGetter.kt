/*
 * Returns the first value listed for a parameter key, or null.
 */
package com.evranix.rentalpsku

internal class ParamGetter(private val params: Map<String, List<String>>) : (String) -> String? {
    override fun invoke(key: String): String? = params[key]?.firstOrNull()
}
