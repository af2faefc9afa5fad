/*
 * Keeps only the privivel_user_id cookie, stores it in a private shared preferences file and sends
 * it back on every request whatever the host. Every other cookie the server sets is dropped, and
 * clear erases the stored id.
 */
package com.privivel.app.data.network

import android.content.Context
import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class PersistentCookieJar(context: Context) : CookieJar {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("privivel_cookies", Context.MODE_PRIVATE)

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val editor = prefs.edit()
        cookies.forEach { cookie ->
            if (cookie.name == "privivel_user_id") {
                // A blank or already-expired privivel_user_id deletes the stored id, while a
                // response without that cookie leaves it untouched.
                if (cookie.value.isNotBlank() && cookie.expiresAt > System.currentTimeMillis()) {
                    editor.putString("privivel_user_id", cookie.value)
                } else {
                    editor.remove("privivel_user_id")
                }
            }
        }
        // apply writes in the background, and an editor with no changes is applied too.
        editor.apply()
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        // Expiry is not stored, so the id goes out until a blank or expired replacement arrives or
        // clear runs.
        val userId = prefs.getString("privivel_user_id", null) ?: return emptyList()
        val cookie = Cookie.Builder()
            .name("privivel_user_id")
            .value(userId)
            .domain(url.host)
            .path("/")
            .build()
        return listOf(cookie)
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
