/*
 * Integer codes that tell InputCodeFragment which verification flow it serves.
 */
package com.pridato.home.login

object InputCodeType {

    const val REGISTER = 1
    const val FORGET = 2
    const val BIND = 3
}
