/*
 * Test screen that takes a picture either from the camera or from the gallery and shows it in two
 * image views. A camera capture goes through PictureResultListener. Glide decodes the picture
 * bytes off the main thread into leftIcon, then the native dealPicture processes that bitmap and
 * the result fills rightIcon. A gallery pick closes the camera and loads the chosen image into
 * leftIcon only. In both paths, tapping leftIcon toggles rightIcon and tapping rightIcon hides it.
 */
package com.cylerex.translate.test

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.common.ui.test.ImageLoadListener
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.controls.Audio
import com.otaliastudios.cameraview.controls.Engine
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.Flash
import com.otaliastudios.cameraview.controls.Grid
import com.otaliastudios.cameraview.controls.Mode
import com.otaliastudios.cameraview.controls.Preview
import com.otaliastudios.cameraview.gesture.Gesture
import com.otaliastudios.cameraview.gesture.GestureAction
import com.otaliastudios.cameraview.markers.DefaultAutoFocusMarker
import com.photo.translation.databinding.CameraOverlayBinding
import com.bumptech.glide.Glide
import com.cylerex.translate.camera.view.CameraView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TestActivity : AppCompatActivity() {

    /**
     * Bound in onCreate; the listener and onActivityResult both read it and binding, so neither
     * may run before onCreate.
     */
    lateinit var mCamera: CameraView
    lateinit var binding: CameraOverlayBinding

    companion object {
        /**
         * Runs once when the class is initialized, so both libraries are loaded before any
         * dealPicture call; a missing library throws here rather than at the first native call.
         */
        init {
            System.loadLibrary("imgprocessor")
            System.loadLibrary("opencv_java4")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // camera view settings
        binding = CameraOverlayBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // also configures the view inline and then stores it; tap maps to focus, pinch to zoom,
        // and long tap does nothing.
        mCamera = binding.cameraView.also { camera ->
            camera.setEngine(Engine.CAMERA2)
            camera.setExperimental(true)
            camera.setPreview(Preview.GL_SURFACE)
            camera.setPlaySounds(false)
            camera.setGrid(Grid.OFF)
            camera.setFlash(Flash.OFF)
            camera.setAudio(Audio.OFF)
            camera.setFacing(Facing.BACK)
            camera.mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS)
            camera.mapGesture(Gesture.LONG_TAP, GestureAction.NONE)
            camera.mapGesture(Gesture.PINCH, GestureAction.ZOOM)
            camera.setMode(Mode.PICTURE)
            camera.setAutoFocusMarker(DefaultAutoFocusMarker())
            camera.setUseDeviceOrientation(false)
            camera.setFrameProcessingFormat(ImageFormat.YUV_420_888)
        }
        // Lets the view open and close the camera with this activity's lifecycle.
        mCamera.setLifecycleOwner(this)
        // The listener holds the activity itself so it can reach mCamera, binding and dealPicture.
        mCamera.pictureResultListeners.add(PictureResultListener(this))

        binding.leftButton.setOnClickListener {
            mCamera.takePicture()
        }

        binding.rightButton.setOnClickListener {
            val intent = Intent(Intent.ACTION_PICK)
            intent.type = "image/*"
            // 1000 must match the request code checked in onActivityResult.
            startActivityForResult(intent, 1000)
        }
    }

    /**
     * Resolved from the native libraries loaded in the companion init; PictureResultListener calls
     * it on an IO thread.
     */
    external fun dealPicture(originBitmap: Bitmap): Bitmap

    class PictureResultListener(private val activity: TestActivity) : CameraListener() {

        override fun onPictureTaken(result: PictureResult) {
            // Hides the preview but leaves the camera open, unlike the gallery path, which closes
            // it.
            activity.mCamera.visibility = View.INVISIBLE
            activity.lifecycleScope.launch {
                // submit().get() blocks until Glide finishes decoding, so it runs on the IO
                // dispatcher; a load error throws out of the coroutine.
                val originBitmap = withContext(Dispatchers.IO) {
                    Glide.with(activity)
                        .asBitmap()
                        .load(result.data)
                        .submit()
                        .get()
                }

                // Back on lifecycleScope's main dispatcher, so views may be touched here.
                activity.binding.leftIcon.setImageBitmap(originBitmap)

                val dealBitmap = withContext(Dispatchers.IO) {
                    activity.dealPicture(originBitmap)
                }
                Log.d("cjslog", "origin bitmap size:${originBitmap.height} ${originBitmap.width}")
                Log.d("cjslog", "deal bitmap size:${dealBitmap.height} ${dealBitmap.width}")

                activity.binding.rightIcon.setImageBitmap(dealBitmap)
            }

            // Runs as soon as launch returns, before either bitmap is ready, so the icons turn
            // visible first and are filled in later.
            activity.binding.apply {
                rightIcon.visibility = View.VISIBLE
                leftIcon.visibility = View.VISIBLE

                leftIcon.setOnClickListener {
                    if (rightIcon.visibility == View.VISIBLE) {
                        rightIcon.visibility = View.INVISIBLE
                    } else {
                        rightIcon.visibility = View.VISIBLE
                    }
                }
                // One shared instance; it only hides the view, so rightIcon comes back only
                // through leftIcon's toggle.
                rightIcon.setOnClickListener(HideOnClickListener.HIDE_ON_CLICK)
            }
        }

        class HideOnClickListener : View.OnClickListener {
            override fun onClick(v: View) {
                if (v.visibility == View.VISIBLE) {
                    v.visibility = View.INVISIBLE
                }
            }

            companion object {
                val HIDE_ON_CLICK = HideOnClickListener()
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the request code is matched; a null intent or missing uri leaves the screen
        // unchanged.
        if (requestCode == 1000) {
            val selectedImage = data?.data
            selectedImage?.also { uri ->
                mCamera.close()
                mCamera.visibility = View.INVISIBLE
                binding.rightIcon.visibility = View.VISIBLE
                binding.leftIcon.visibility = View.VISIBLE

                binding.leftIcon.setOnClickListener {
                    if (binding.rightIcon.visibility == View.VISIBLE) {
                        binding.rightIcon.visibility = View.INVISIBLE
                    } else {
                        binding.rightIcon.visibility = View.VISIBLE
                    }
                }
                // Same behaviour as HideOnClickListener, written inline.
                binding.rightIcon.setOnClickListener {
                    if (it.visibility == View.VISIBLE) {
                        it.visibility = View.INVISIBLE
                    }
                }

                // ImageLoadListener gets the activity and sees the Glide load result before the
                // bitmap reaches leftIcon.
                Glide.with(this).asBitmap().load(uri).listener(ImageLoadListener(this@TestActivity))
                    .into(binding.leftIcon)
            }
        }
    }
}
