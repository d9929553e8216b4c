/*
 * Masks the digits typed into a PIN field, as a password field does.
 */
package com.evranix.rentalpsku

import android.text.method.PasswordTransformationMethod

object HiddenDigits : PasswordTransformationMethod()
