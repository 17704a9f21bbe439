/*
 * Starts an immediate poll when a "solar_sync" broadcast with action "pushy.me" arrives and its
 * binding still matches the current one, checked under PushRegistry.lock.
 */
package com.bririlix.minierp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.ui.NotificationHelper
import app.ui.PushRegistry

class PushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "pushy.me") return
        if (intent.getStringExtra("kind") != "solar_sync") return

        synchronized(PushRegistry.lock) {
            if (!PushRegistry.isCurrentBinding(context, intent.getStringExtra("binding"))) return
            NotificationHelper.scheduleNow(context)
        }
    }
}
