/*
 * Answers the platform's provisioning-mode request by choosing fully managed device mode, or
 * cancelling when the caller's allowed-mode list leaves that mode out. The activity shows no
 * screen; it sets its result and finishes inside onCreate.
 */
package com.zalmemex.agent.provision

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Bundle
import android.util.Log

class GetProvisioningModeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val allowedModes = intent.getIntegerArrayListExtra(
            DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES
        )
        // A missing or empty allowed list counts as allowing fully managed mode; only a non-empty
        // list without it cancels, such as a list holding just the managed-profile mode.
        if (!allowedModes.isNullOrEmpty() && DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE !in allowedModes) {
            Log.e(TAG, "Fully managed mode is not allowed: $allowedModes")
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        setResult(
            Activity.RESULT_OK,
            Intent().putExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_MODE,
                DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE
            )
        )
        Log.i(TAG, "Provisioning mode: fully managed device")
        finish()
    }

    companion object {
        private const val TAG = "ZalmemexAgent"
    }
}
