package com.cylerex.translate.camera.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.lifecycle.LifecycleOwner;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Engine;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Grid;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.controls.PictureFormat;
import com.otaliastudios.cameraview.controls.Preview;
import com.otaliastudios.cameraview.gesture.Gesture;
import com.otaliastudios.cameraview.gesture.GestureAction;
import com.otaliastudios.cameraview.markers.AutoFocusMarker;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the device camera and its preview, which cannot run here; the picture and settings
 * types are the camera library's own. It shows no preview; a picture taken is the image file named
 * by the system property {@value #PICTURE_PROPERTY}, handed to every listener on the main thread
 * (with null data when the file cannot be read). Settings other than the flash and the lens are
 * accepted and have no effect.
 */
public class CameraView extends FrameLayout {
    public static final String PICTURE_PROPERTY = "camera.stub.picture";

    private final List<CameraListener> pictureResultListeners = new CopyOnWriteArrayList<>();
    private Flash flash = Flash.OFF;
    private Facing facing = Facing.BACK;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public List<CameraListener> getPictureResultListeners() {
        return pictureResultListeners;
    }

    public Flash getFlash() {
        return flash;
    }

    public void setFlash(Flash flash) {
        this.flash = flash;
    }

    public Facing getFacing() {
        return facing;
    }

    public void setFacing(Facing facing) {
        this.facing = facing;
    }

    public void setEngine(Engine engine) {
    }

    public void setExperimental(boolean experimental) {
    }

    public void setPreview(Preview preview) {
    }

    public void setPlaySounds(boolean playSounds) {
    }

    public void setGrid(Grid grid) {
    }

    public void setAudio(Audio audio) {
    }

    public void setMode(Mode mode) {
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
        flash = Flash.OFF;
    }

    public void takePicture() {
        String path = System.getProperty(PICTURE_PROPERTY);
        byte[] data = null;
        try {
            if (path != null) data = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        PictureResult result = pictureResult(data);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (CameraListener listener : pictureResultListeners) listener.onPictureTaken(result);
        });
    }

    /** The library makes its results only inside its own package, so the stand-in reaches in. */
    private PictureResult pictureResult(byte[] data) {
        try {
            Constructor<PictureResult.Stub> stubConstructor = PictureResult.Stub.class.getDeclaredConstructor();
            stubConstructor.setAccessible(true);
            PictureResult.Stub stub = stubConstructor.newInstance();
            stub.data = data;
            stub.facing = facing;
            stub.format = PictureFormat.JPEG;
            Constructor<PictureResult> constructor = PictureResult.class.getDeclaredConstructor(PictureResult.Stub.class);
            constructor.setAccessible(true);
            return constructor.newInstance(stub);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
