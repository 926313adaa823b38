// A plain stand-in for the ad service's client screen: shows the unit's id and a Close control.
package com.greedygame.core.uii

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.greedygame.core.adview.modals.UnitConfig

class GreedyGameActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = intent.getBundleExtra("bundle")
        bundle?.classLoader = UnitConfig::class.java.classLoader
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(TextView(this).apply { text = bundle?.getParcelable<UnitConfig>("unit_confid")?.c() })
        layout.addView(Button(this).apply {
            text = "Close"
            setOnClickListener { finish() }
        })
        setContentView(layout)
    }

    override fun finish() {
        super.finish()
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("uii-close"))
    }
}
