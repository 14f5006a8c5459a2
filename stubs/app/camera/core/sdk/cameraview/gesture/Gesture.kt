/*
 * Stand-in for the camera SDK's gestures and the actions mapped to them: the values the module uses.
 */
package app.camera.core.sdk.cameraview.gesture

enum class Gesture { TAP, LONG_TAP, PINCH }

enum class GestureAction { AUTO_FOCUS, NONE, ZOOM }
