/*
 * Mutable single-field holder for a phone number, with data-class equality.
 */
package com.pridato.home.datacls

data class GetCode (var phone:String)
