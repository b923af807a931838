package com.pridato.home.hilink

/**
 * @Description 华为 hilink 配网相关页面
 */
private const val ARG_JSON_KEY = "argJsonKey"
/**
 * Same string as the activity's device extra key.
 */
private const val ARG_DEVICE_KEY = "device"
/**
 * Value 224 is used as a request code.
 */
private const val CHECK_LOCALETION = 224
