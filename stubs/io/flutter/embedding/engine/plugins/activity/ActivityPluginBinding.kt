// Stand-in for the Flutter engine's (the host's) ActivityPluginBinding.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

/**
 * Flutter's binding also offers lifecycle and result listeners.
 */
interface ActivityPluginBinding {
    val activity: Activity
}
