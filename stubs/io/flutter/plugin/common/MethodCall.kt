// Stand-in for the Flutter engine's (the host's) MethodCall.
package io.flutter.plugin.common

/**
 * Lacks Flutter's argument(key) and hasArgument helpers.
 */
class MethodCall(val method: String, val arguments: Any?)
