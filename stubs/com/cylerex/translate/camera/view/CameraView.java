package com.cylerex.translate.camera.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.lifecycle.LifecycleOwner;

import app.camera.core.sdk.cameraview.PictureCallback;
import app.camera.core.sdk.cameraview.PictureResult;
import app.camera.core.sdk.cameraview.controls.AudioMode;
import app.camera.core.sdk.cameraview.controls.CameraEngine;
import app.camera.core.sdk.cameraview.controls.CameraMode;
import app.camera.core.sdk.cameraview.controls.Facing;
import app.camera.core.sdk.cameraview.controls.FlashMode;
import app.camera.core.sdk.cameraview.controls.GridMode;
import app.camera.core.sdk.cameraview.controls.PreviewMode;
import app.camera.core.sdk.cameraview.gesture.Gesture;
import app.camera.core.sdk.cameraview.gesture.GestureAction;
import app.camera.core.sdk.cameraview.markers.AutoFocusMarker;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the device camera and its preview, which cannot run here. It shows no preview; a
 * picture taken is the image file named by the system property {@value #PICTURE_PROPERTY}, handed
 * to every listener on the main thread (with null data when the file cannot be read). Settings
 * other than the flash and the lens are accepted and have no effect.
 */
public class CameraView extends FrameLayout {
    public static final String PICTURE_PROPERTY = "camera.stub.picture";

    private final List<PictureCallback> pictureResultListeners = new CopyOnWriteArrayList<>();
    private final PhotoController photoController = new PhotoController();
    private FlashMode flash = FlashMode.OFF;
    private Facing facing = Facing.BACK;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public List<PictureCallback> getPictureResultListeners() {
        return pictureResultListeners;
    }

    public PhotoController getPhotoController() {
        return photoController;
    }

    public FlashMode getFlash() {
        return flash;
    }

    public void setFlash(FlashMode flash) {
        this.flash = flash;
    }

    public Facing getFacing() {
        return facing;
    }

    public void setFacing(Facing facing) {
        this.facing = facing;
    }

    public void setEngine(CameraEngine engine) {
    }

    public void setExperimental(boolean experimental) {
    }

    public void setPreview(PreviewMode preview) {
    }

    public void setPlaySounds(boolean playSounds) {
    }

    public void setGrid(GridMode grid) {
    }

    public void setAudio(AudioMode audio) {
    }

    public void setMode(CameraMode mode) {
    }

    public void setAutoFocusMarker(AutoFocusMarker marker) {
    }

    public void setUseDeviceOrientation(boolean use) {
    }

    public void setFrameProcessingFormat(int format) {
    }

    public void mapGesture(Gesture gesture, GestureAction action) {
    }

    public void setLifecycleOwner(LifecycleOwner owner) {
    }

    /** Turns the torch off, as closing the device does. */
    public void close() {
        flash = FlashMode.OFF;
    }

    public class PhotoController {
        public void takePicture(PictureResult.PhotoCallback request) {
            String path = System.getProperty(PICTURE_PROPERTY);
            File file = path == null ? null : new File(path);
            byte[] data = null;
            try {
                if (file != null) data = Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
            PictureResult result = new PictureResult(data, file);
            new Handler(Looper.getMainLooper()).post(() -> {
                for (PictureCallback listener : pictureResultListeners) listener.onPictureTaken(result);
            });
        }
    }
}
