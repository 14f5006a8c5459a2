/*
 * Stand-in for the camera SDK's settings, which need a device camera: the values the module sets.
 */
package app.camera.core.sdk.cameraview.controls

enum class Facing { BACK }

enum class FlashMode { OFF, TORCH }

enum class ImageFormat { JPEG }

enum class CameraEngine { CAMERA2 }

enum class PreviewMode { GL_SURFACE }

enum class GridMode { OFF }

enum class AudioMode { OFF }

enum class CameraMode { PICTURE }
