/*
 * Text transform that returns its input uppercased, otherwise unchanged.
 */
package com.evranix.rentalpsku

object HotelWelcomeUppercase : (String) -> String {
    override fun invoke(it: String) = it.uppercase()
}
