/*
 * Checks app start-up against the stub: the guest Discover screen, a sign-in that survives into a
 * new activity, and the HTTP client's switch to a fallback host when the configured main host
 * cannot be reached.
 */
package com.privivel.app

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.privivel.app.data.network.ApiClient
import com.privivel.app.viewmodel.PriviVelViewModel
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException

class StartTest : AppTest() {
    @Test
    fun startsOnDiscoverWithTheStubCreators() {
        waitForText("Ananya Rao")
        assertTrue(shows("Kavya Iyer"))
        assertTrue(shows("Guest"))
    }

    @Test
    fun loginCookieBringsTheMemberBackInANewActivity() {
        val id = signUp()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var again: PriviVelViewModel
            // A second MainActivity gets its own view model, so the member seen there must be
            // restored from the saved session, not carried over in memory.
            scenario.onActivity { again = ViewModelProvider(it)[PriviVelViewModel::class.java] }
            waitFor { again.currentUser != null }
            assertEquals(id, again.currentUser!!.id)
        }
    }

    @Test
    fun fallbackHostServesOnlyRequestsForTheConfiguredMainHost() {
        val client = ApiClient.getOkHttpClient()!!
        val deadMain = "http://127.0.0.2:${server.port}/"
        System.setProperty("privivel.base_url", deadMain)
        try {
            client.newCall(Request.Builder().url(deadMain + "api/app/config").build()).execute().use {
                assertEquals(200, it.code)
                assertEquals("127.0.0.1", it.request.url.host)
                assertTrue(it.body!!.string().contains("free_chats_limit"))
            }
            // A host that is not the configured main host gets no second try.
            System.setProperty("privivel.base_url", "http://api.other.test/")
            assertThrows(IOException::class.java) {
                client.newCall(Request.Builder().url(deadMain + "api/app/config").build()).execute()
            }
        } finally {
            // Restores the base, socket and fallback properties for the tests that follow.
            server.pointAppHere()
        }
    }
}
