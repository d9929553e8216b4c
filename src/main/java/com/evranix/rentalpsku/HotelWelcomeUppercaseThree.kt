/*
 * Same uppercasing transform as HotelWelcomeUppercaseTwo, returning the input in upper case.
 */
package com.evranix.rentalpsku

object HotelWelcomeUppercaseThree : (String) -> String {
    override fun invoke(it: String) = it.uppercase()
}
