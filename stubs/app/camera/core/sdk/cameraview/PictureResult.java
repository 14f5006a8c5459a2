package app.camera.core.sdk.cameraview;

import app.camera.core.sdk.cameraview.controls.ImageFormat;
import java.io.File;

/**
 * Stand-in for the camera SDK's picture: the bytes of the file the stand-in camera was given, or
 * null data when there was none to read.
 */
public class PictureResult {
    private final byte[] data;
    private final File file;

    public PictureResult(byte[] data, File file) {
        this.data = data;
        this.file = file;
    }

    public byte[] getData() {
        return data;
    }

    public File getFile() {
        return file;
    }

    public ImageFormat getMetadata() {
        return ImageFormat.JPEG;
    }

    /** A request for one picture. */
    public static class PhotoCallback {
    }
}
