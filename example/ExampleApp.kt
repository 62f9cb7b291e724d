/*
 * Drives ExampleActivity under Robolectric against a local BackendStandIn, whose address goes into
 * the elvalio.api.url property before the activity starts. checkDevice runs twice, and each
 * waitUntil idles the main looper until the callback has bumped the counter.
 */
package com.elvalio.example

import com.elvalio.device_intelligence_android.waitUntil
import com.elvalio.stubs.BackendStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// Runs the example under Robolectric against the backend stand-in: `mvn -q test -Dtest=ExampleApp`
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    @Test
    fun run() {
        val backend = BackendStandIn()
        System.setProperty("elvalio.api.url", backend.url)
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        var answers = 0
        activity.checkDevice { answers++ }
        waitUntil { answers == 1 }
        println("The backend received: ${backend.analyses.single().getJSONObject("checks")}")
        backend.stop()
        // The server is already stopped, so this second run takes the callback's failure branch.
        activity.checkDevice { answers++ }
        waitUntil { answers == 2 }
    }
}
