/*
 * Names seven function kinds as plain enum values with no data.
 */
package com.pridato.home.main

enum class FuncType {
    CONFIG_ID, REFRESH_DEVICE_LIST, REFRESH_USER_INFO,
    PUSH_HOME, PUSH_USER_CENTER,
    SET_AUTH_CODE, FIND_NEW_DEVICE
}
