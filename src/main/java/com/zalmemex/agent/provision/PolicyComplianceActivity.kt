/*
 * Runs the admin policy compliance step by loading the stored configuration and applying it. It
 * then starts periodic and immediate background syncs, opens the main screen and reports success.
 * The stored policy is therefore in force before the worker fetches and applies a newer one.
 */
package com.zalmemex.agent.provision

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.zalmemex.agent.MainActivity
import com.zalmemex.agent.policy.ConfigRepository
import com.zalmemex.agent.policy.PolicyManager
import com.zalmemex.agent.sync.ConfigSyncScheduler

class PolicyComplianceActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appContext = applicationContext
        Log.i(TAG, "Admin policy compliance")
        val config = ConfigRepository(appContext).load()
        PolicyManager(appContext).apply(config)
        // schedule keeps an existing periodic job while syncNow replaces a pending immediate one,
        // so running this step again does not stack jobs.
        ConfigSyncScheduler.schedule(appContext)
        ConfigSyncScheduler.syncNow(appContext)
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        setResult(Activity.RESULT_OK)
        finish()
    }

    companion object {
        private const val TAG = "ZalmemexAgent"
    }
}
