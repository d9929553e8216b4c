/*
 * Identity text transform that returns the input string unchanged.
 */
package com.evranix.rentalpsku

object HotelWelcomeFill : (String) -> String {
    override fun invoke(it: String) = it
}
