/*
 * Wires the library into one activity. onCreate initializes it and sets extra JSON settings.
 * checkDevice chains the chosen checks into one analysis, and its callback prints either the
 * failure or the allow/block decision. The initialize call in onCreate has to come before any
 * checkDevice call.
 */
package com.elvalio.example

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.elvalio.device_intelligence_android.ElvalioFactory

// An app's screen that checks the device before a payment
class ExampleActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ElvalioFactory.getInstance().initialize(this, "demo-merchant-key", "demo-app")
        ElvalioFactory.getInstance().setAdditionalSettings("""{"channel":"example","amount":25}""")
    }

    fun checkDevice(then: () -> Unit) {
        ElvalioFactory.getInstance().setup(this)
            .withVpn()
            .withOtpSpammingFunction()
            .withAccountTakeoverFunction("user-42")
            .withSuspiciousAppFunction()
            .withPromoAbuseFunction("WELCOME10")
            .analyze { result ->
                if (result.hasException) {
                    val error = result.getException()
                    println("Analysis failed: ${error.javaClass.simpleName}: ${error.message}")
                } else {
                    println("Analysis ${result.activityId}: ${if (result.isBlocked) "block" else "allow"} the payment")
                }
                // This runs on success and on failure alike, and ExampleApp's counter depends on
                // that.
                then()
            }
    }
}
