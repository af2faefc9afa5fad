/*
 * Builds the app's single HTTP stack on first use: a cookie jar kept in shared preferences, an
 * OkHttp client that retries failed main-host requests once against a fallback host, and a
 * Retrofit service on top of both. The client and jar are stored so other code, such as the socket
 * manager, can reuse them. getCookieJar and getOkHttpClient return null until init has run, and
 * later init calls return the same service. The URL and host getters read the system properties on
 * every access.
 */
package com.privivel.app.data.network

import android.content.Context
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.util.concurrent.TimeUnit

object ApiClient {
    // Each can be pointed elsewhere by a JVM system property of the same name in lower case,
    // e.g. -Dprivivel.base_url=http://127.0.0.1:8080/
    val BASE_URL: String get() = System.getProperty("privivel.base_url", "https://api.chatservice.example/")
    val WS_BASE_URL: String get() = System.getProperty("privivel.ws_base_url", "wss://backup.chatservice.example/ws/")
    val FALLBACK_HOST: String get() = System.getProperty("privivel.fallback_host", "backup.chatservice.example")

    /**
     * This doubles as the flag for double-checked locking, and Volatile makes its write visible to
     * threads that test it outside the lock.
     */
    @Volatile private var apiInstance: PriviVelApi? = null
    @Volatile private var okHttpInstance: OkHttpClient? = null
    @Volatile private var cookieJarInstance: PersistentCookieJar? = null

    fun getCookieJar(): PersistentCookieJar? = cookieJarInstance
    fun getOkHttpClient(): OkHttpClient? = okHttpInstance

    fun init(context: Context): PriviVelApi {
        if (apiInstance == null) {
            synchronized(this) {
                if (apiInstance == null) {
                    // The application context is passed so the jar does not hold on to the
                    // activity or service that called init.
                    val jar = PersistentCookieJar(context.applicationContext)
                    cookieJarInstance = jar

                    val logging = HttpLoggingInterceptor().apply {
                        // BASIC logs only request and response lines with sizes, not headers or
                        // bodies.
                        level = HttpLoggingInterceptor.Level.BASIC
                    }

                    // If a request to the main host fails with an I/O error,
                    // it is retried once against the fallback host.
                    val fallbackInterceptor = Interceptor { chain ->
                        val request = chain.request()
                        try {
                            chain.proceed(request)
                        } catch (e: IOException) {
                            val url = request.url
                            // Only requests aimed at the main host are retried; any other host
                            // rethrows the original error.
                            if (url.host != BASE_URL.toHttpUrl().host) throw e
                            val fallbackUrl = url.newBuilder().host(FALLBACK_HOST).build()
                            // There is a single retry, and if it also fails, that second
                            // IOException reaches the caller.
                            chain.proceed(request.newBuilder().url(fallbackUrl).build())
                        }
                    }

                    val client = OkHttpClient.Builder()
                        .cookieJar(jar)
                        .addInterceptor(fallbackInterceptor)
                        .addInterceptor(logging)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .build()

                    okHttpInstance = client

                    val retrofit = Retrofit.Builder()
                        .baseUrl(BASE_URL)
                        .client(client)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()

                    // The service is assigned last, so a thread that sees it non-null outside the
                    // lock also sees the jar and client set above.
                    apiInstance = retrofit.create(PriviVelApi::class.java)
                }
            }
        }
        return apiInstance!!
    }
}
