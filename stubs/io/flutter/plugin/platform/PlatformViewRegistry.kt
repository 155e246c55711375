// Stand-in for the Flutter engine's (the host's) PlatformViewRegistry.
package io.flutter.plugin.platform

interface PlatformViewRegistry {
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean
}
