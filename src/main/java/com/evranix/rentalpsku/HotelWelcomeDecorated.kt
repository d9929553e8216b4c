/*
 * Uppercases the text and wraps it between star symbols with double spaces.
 */
package com.evranix.rentalpsku

// Hotel Welcome
object HotelWelcomeDecorated : (String) -> String {
    override fun invoke(it: String) = "✦  ${it.uppercase()}  ✦"
}
