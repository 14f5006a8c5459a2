/*
 * Stand-in for the camera SDK's focus marker; the stand-in camera has no focus to show.
 */
package app.camera.core.sdk.cameraview.markers

class AutoFocusMarker
