/*
 * Shows the saved unit id and the tracking state in two text views, reading Preferences and
 * TrackingService.isRunning on every refresh. The refresh receiver lives only between onResume and
 * onPause, so broadcasts sent while the screen is hidden are missed and onResume redraws to catch
 * up.
 */
package com.jalberix.wiatag.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.TextView
import com.jalberix.wiatag.core.TrackingService
import com.jalberix.wiatag.util.preferences.Preferences
import com.movertis.localizador.R

/**
 * The launcher screen: the saved unit and whether tracking runs, refreshed whenever the tracking
 * service reports a change.
 */
class MainActivity : AppCompatActivity() {

    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The intent content is ignored, and every matching broadcast redraws both views.
            showState()
        }
    }

    private lateinit var unitView: TextView
    private lateinit var trackingView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The !! fails in onCreate if the layout lacks either view.
        unitView = findViewById<TextView>(R.id.main_unit)!!
        trackingView = findViewById<TextView>(R.id.main_tracking)!!
    }

    override fun onResume() {
        super.onResume()
        registerReceiver(statusReceiver, IntentFilter("action_update_service_status"))
        showState()
    }

    override fun onPause() {
        // This matches the register in onResume, because unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(statusReceiver)
        super.onPause()
    }

    private fun showState() {
        val unitId = Preferences.readString(this, Preferences.KEY_UNIT_ID)
        // An empty id shows the no-unit text, and any other id is formatted into the unit string.
        unitView.text = if (unitId.isEmpty()) getString(R.string.main_no_unit) else getString(R.string.main_unit, unitId)
        trackingView.setText(if (TrackingService.isRunning(this)) R.string.main_tracking_on else R.string.main_tracking_off)
    }
}
