/*
 * Attaches a Conductor router to the content view and, on a fresh start only, installs
 * DeepLinkController as its root; after recreation the router rebuilds its saved controller stack
 * from savedInstanceState.
 */
package com.jalberix.wiatag.ui.deeplink

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.ViewGroup
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.RouterTransaction

/**
 * Opened by both link kinds; hosts DeepLinkController.
 */
class DeepLinkActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val router = Conductor.attachRouter(this, findViewById<ViewGroup>(android.R.id.content)!!, savedInstanceState)
        // Only a first creation sets the root: on restore the router already has one, and setting
        // it again would replace the restored stack.
        if (!router.hasRootController()) {
            router.setRoot(RouterTransaction.with(DeepLinkController()))
        }
    }
}
