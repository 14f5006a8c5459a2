package app.camera.core.sdk.cameraview;

/**
 * Stand-in for the camera SDK's listener: told of each picture taken and of the sensor's rotation.
 */
public abstract class PictureCallback {
    public void onPictureTaken(PictureResult result) {
    }

    public void onOrientationChanged(int rotation) {
    }
}
