/*
 * Reads and writes the privacy-consent flag in the preferences file and "flutter."-prefixed key
 * used by the Flutter shared_preferences plugin, so native code and Dart share one value.
 * hasAgreed returns false for a missing key, and markAgreed only ever writes true, through an
 * asynchronous apply().
 */
package com.fh.fh_flutter_ad_plugin

import android.content.Context
import android.content.SharedPreferences

/**
 * 与 Flutter 端 `package:shared_preferences` 写入的 Android 端存储一致。
 */
object PrivacyConsent {

    private const val FLUTTER_PREFS = "FlutterSharedPreferences"
    private const val PRIVACY_AGREED_KEY = "flutter.privacy_agreed"

    fun hasAgreed(context: Context): Boolean {
        val prefs = context.getSharedPreferences(FLUTTER_PREFS, Context.MODE_PRIVATE)
        return readAgreed(prefs)
    }

    fun markAgreed(context: Context) {
        context.getSharedPreferences(FLUTTER_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(PRIVACY_AGREED_KEY, true)
            .apply()
    }

    private fun readAgreed(prefs: SharedPreferences): Boolean {
        // The contains() check comes first so that an absent key is never treated as a stored
        // value.
        if (!prefs.contains(PRIVACY_AGREED_KEY)) return false
        // If the key holds another type, getBoolean throws. For example, a stored "TRUE" fails
        // getBoolean, then matches "true" ignoring case and gives true. An Int 1 or a Long 1 also
        // gives true, and anything else gives false.
        return try {
            prefs.getBoolean(PRIVACY_AGREED_KEY, false)
        } catch (e: ClassCastException) {
            // 值可能以字符串、Int 或 Long 存储，逐一尝试
            val s = try { prefs.getString(PRIVACY_AGREED_KEY, null) } catch (e: ClassCastException) { null }
            when {
                s != null && s.equals("true", ignoreCase = true) -> true
                (try { prefs.getInt(PRIVACY_AGREED_KEY, 0) } catch (e: ClassCastException) { 0 }) == 1 -> true
                (try { prefs.getLong(PRIVACY_AGREED_KEY, 0L) } catch (e: ClassCastException) { 0L }) == 1L -> true
                else -> false
            }
        }
    }
}
