/*
 * Runs a photo translation screen that takes a picture from the camera, the gallery or a shared
 * intent, sends it through recognition and translation, and draws the translated image over the
 * preview. Control flows from a click or intent into enterTranslateState and a Glide image load,
 * then through translateImage or updateImageResult on the view model, and back into
 * recognitionSuccess or recognitionFailure and finally showResult. The integer currentStatus is
 * shared by every step: it moves from the camera state to a translating state to a result state,
 * and reset returns it to the camera state. The active TranslateState in mState supplies the
 * language lists, applies language changes and owns the language label observers.
 */
package com.cylerex.translate.camera

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Checkable
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.annotation.Keep
import androidx.annotation.RestrictTo
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.snackbar.Snackbar
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.cylerex.translate.base.view.wheel.WheelView
import com.cylerex.translate.ocr.datasource.CompleteResult
import com.cylerex.translate.ocr.exception.NoContentException
import com.cylerex.translate.ocr.result.CompleteTransfer
import com.cylerex.translate.ocr.result.ContrastActivity
import java.util.Locale
import com.photo.translation.databinding.CameraScreenBinding
import photo.translate.core.model.capture.CaptureMetadata
import app.camera.translator.ocr.state.TranslateState
import app.camera.translator.ocr.util.BitmapRotator
import app.camera.translator.ocr.util.LanguageLists
import app.camera.translator.ocr.util.LanguageItem
import photo.translate.core.camera.CameraCallback
import photo.translate.core.camera.CameraSource
import photo.translate.core.translation.FeatureFlags
import photo.translate.core.translation.PhotoTranslateViewModel

/**
 * Fragment that hosts the camera preview, routes every click through onClick and receives capture
 * and torch events as the CameraSource callback; the nested state classes hold the translate logic
 * for the active mode.
 */
@Keep
@RestrictTo(RestrictTo.Scope.LIBRARY)
class CameraFragment : Fragment(R.layout.fragment_camera), View.OnClickListener, CameraCallback {
    /**
     * Bound in onViewCreated; every view access below assumes that has already run.
     */
    internal lateinit var binding: CameraScreenBinding
    /**
     * Screen status code from the companion constants: STATE_CAMERA (100) while previewing, 500 or
     * 501 while a camera or gallery image is translating, and 400 to 403 once a result or failure
     * is shown.
     */
    internal var currentStatus = STATE_CAMERA
    /**
     * Last successful result. applyLanguages compares its sourceLanguage to choose between a full
     * re-recognition and an update, and the contrast button passes it to ContrastActivity. reset
     * clears it.
     */
    internal var mCompleteResult: CompleteResult? = null
    /**
     * Scoped to this fragment through ViewModelProvider(this) and created on first use.
     */
    internal val translateViewModel by lazy {
        ViewModelProvider(this).get(PhotoTranslateViewModel::class.java)
    }
    internal lateinit var mCameraSource: CameraSource
    /**
     * The setter stops the old state's label observers before it starts the new state's. Both
     * states register with the fragment as owner, and removeObservers drops every observer of that
     * owner, so reversing the order would also remove the new state's observers.
     */
    internal var mState: TranslateState = PhotoState()
        set(value) {
            field.observeTranslateData(false)
            value.observeTranslateData(true)
            field = value
        }

    /**
     * The state that onViewCreated installs into mState.
     */
    internal val photoTranslateState = PhotoState()

    /**
     * Default translate mode, reported as TranslateState.DEFAULT_FLAG in the type checks that pick
     * event names.
     */
    inner class PhotoState : BaseState() {
        internal val fragment: CameraFragment
            get() = this@CameraFragment

        override fun getType(): Int {
            return TranslateState.DEFAULT_FLAG
        }

        // Observes the result on the view lifecycle, so the callback stops with the view.
        // translateImage returns null when no capture metadata is held, and then nothing is
        // observed; the start event is logged either way.
        override fun startTranslate(
            bitmap: Bitmap,
            sourceLanguage: String,
            targetLanguage: String
        ) {
            this@CameraFragment.translateImage(bitmap, sourceLanguage, targetLanguage)
                ?.observe(
                    viewLifecycleOwner,
                    { result ->
                        result.onSuccess {
                            mCompleteResult = it
                            recognitionSuccess(it.renderResult)
                        }.onFailure {
                            recognitionFailure(it)
                        }
                        // showResult runs for both outcomes, after recognitionSuccess or
                        // recognitionFailure has updated currentStatus.
                        showResult(result.isSuccess)
                    }
                )
            BitmapRotator.logEventWithParams(
                "Trans_start_translate",
                hashMapOf("language" to "$sourceLanguage-$targetLanguage", "moduleType" to "modulePic")
            )
        }

        // In screenshot mode the activity is finished instead of restoring the camera UI, though
        // the torch and gallery buttons and the languages below are still refreshed. Otherwise it
        // drops the result and metadata, returns to STATE_CAMERA and undoes what
        // enterTranslateState and showResult changed, including giving the torch button back its
        // flash icon and click handler.
        override fun reset() {
            if (screenShotMode) {
                activity?.finish()
            } else {
                mCompleteResult = null
                mMetadata = null
                currentStatus = STATE_CAMERA
                binding.captureButton.visibility = View.VISIBLE
                binding.captureButton.setState(binding.captureButton.cameraState)
                binding.captureButton.animation?.cancel()
                binding.captureButton.isClickable = true
                binding.overlay.visibility = View.GONE
                binding.ivPreview.visibility = View.INVISIBLE
                binding.torchSelector.setOnClickListener(this@CameraFragment)
                binding.torchSelector.setButtonDrawable(R.drawable.ic_flash)
                hideProgressBar()
                binding.tvSourceLanguage.isClickable = true
                binding.tvTargetLanguage.isClickable = true
                binding.tvSourceLanguage.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        android.R.color.white
                    )
                )
                binding.tvTargetLanguage.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        android.R.color.white
                    )
                )
                binding.ivExchange.alpha = 1.0f
                binding.ivExchange.isClickable = true
                // Restores the torch as it was before onImageSaved switched it off for the
                // capture.
                mCameraSource.setTorch(mPreTorchState)
                binding.ivPreview.setOnTouchListener(null)
                binding.overlay.setOnTouchListener(null)
            }

            binding.torchSelector.visibility = View.VISIBLE
            binding.galleryImage.visibility = View.VISIBLE
            // readLanguage sets both tags from preferences, so the exchange check below finds them
            // non-null.
            readLanguage()
            // Enables the exchange icon only if the current pair is still valid after a swap.
            binding.ivExchange.isEnabled = judgeExchangeEnable(
                Locale.forLanguageTag(translateViewModel.getSourceLanguageFor(this).value!!),
                Locale.forLanguageTag(translateViewModel.getTargetLanguageFor(this).value!!),
                getSourceLanguages(),
                getTargetLanguages()
            )
        }

        // With FeatureFlags off, only the Latin list is offered as source; with it on, the
        // non-Latin list is added.
        override fun getSourceLanguages(): LocaleListCompat {
            val defaultSource = if (!FeatureFlags.enabled) {
                arrayOf(LanguageLists.LATIN_LANGUAGES)
            } else {
                arrayOf(
                    LanguageLists.LATIN_LANGUAGES,
                    LanguageLists.NON_LATIN_LANGUAGES
                )
            }
            return BitmapRotator.buildLocaleList(*defaultSource)
        }

        override fun getTargetLanguages(): LocaleListCompat {
            // Every language in the combined list can be a target.
            return BitmapRotator.buildLocaleList(LanguageLists.ALL_LANGUAGES)
        }

        // Saves both tags, publishes them to the view model and, when a result or failure is on
        // screen and a preview bitmap is held, translates that bitmap again with the new pair.
        // Returns at once if the fragment has no context.
        override fun applyLanguages(sourceLocale: LanguageItem, targetLocale: LanguageItem) {
            val context: Context = context ?: return
            BitmapRotator.savePreference(context, "key_source_lang", sourceLocale.languageTag)
            BitmapRotator.savePreference(context, "key_target_lang", targetLocale.languageTag)
            translateViewModel.getSourceLanguageFor(mState)
                .value = sourceLocale.languageTag
            translateViewModel.getTargetLanguageFor(mState)
                .value = targetLocale.languageTag
            binding.ivExchange.isEnabled = judgeExchangeEnable(
                Locale.forLanguageTag(translateViewModel.getSourceLanguageFor(this).value!!),
                Locale.forLanguageTag(translateViewModel.getTargetLanguageFor(this).value!!),
                getSourceLanguages(),
                getTargetLanguages()
            )
            val bitmap = mPreviewBitmap
            // Only result screens translate again; while previewing or translating, the new pair
            // just takes effect for the next image.
            if (currentStatus in arrayOf(
                    STATE_RESULT_FROM_CAMERA_SUCCESS,
                    STATE_RESULT_FROM_GALLERY_SUCCESS,
                    STATE_RESULT_FROM_CAMERA_FAIL,
                    STATE_RESULT_FROM_GALLERY_FAIL
                ) && bitmap != null
            ) {
                showProgressBar()
                enterTranslateState()
                // Failure states are kept here; recognitionSuccess later turns 402 into 400 and
                // 403 into 401.
                if (currentStatus == STATE_RESULT_FROM_CAMERA_SUCCESS
                ) {
                    currentStatus = STATE_TRANSLATING_CAMERA
                } else if (currentStatus == STATE_RESULT_FROM_GALLERY_SUCCESS) {
                    currentStatus = STATE_TRANSLATING_GALLERY
                }
                val completeResult = mCompleteResult
                if (completeResult != null) {
                    // A changed source language needs recognition again, so the whole image goes
                    // through translateImage. With the same source only the target changed, and
                    // updateImageResult is called with the stored capture metadata.
                    if (completeResult.sourceLanguage != sourceLocale.languageTag) {
                        translateImage(
                            bitmap,
                            sourceLocale.languageTag,
                            targetLocale.languageTag
                        )?.observe(
                            viewLifecycleOwner,
                            { result ->
                                result.onSuccess {
                                    mCompleteResult = it
                                    recognitionSuccess(it.renderResult)
                                }.onFailure {
                                    recognitionFailure(it)
                                }
                                showResult(result.isSuccess)
                            }
                        )
                    } else {
                        // A missing tag or missing metadata ends the method here without a
                        // request.
                        val sourceTag = translateViewModel.getSourceLanguageFor(mState).value ?: return
                        val targetTag = translateViewModel.getTargetLanguageFor(mState).value ?: return
                        val metadata = mMetadata ?: return
                        translateViewModel.updateImageResult(
                            bitmap,
                            sourceTag,
                            targetTag,
                            metadata
                        )
                            .observe(
                                viewLifecycleOwner,
                                { result ->
                                    result.onSuccess {
                                        mCompleteResult = it
                                        recognitionSuccess(it.renderResult)
                                    }.onFailure {
                                        recognitionFailure(it)
                                    }
                                    showResult(result.isSuccess)
                                }
                            )
                    }
                } else {
                    // With no earlier result there is nothing to translate again, so the
                    // source-language error and the failure state are shown.
                    recognitionFailure(NoContentException(context.getString(R.string.error_cannot_with_source_lang)))
                    showResult(false)
                }
            }
        }

        // Returns the controls to their active look after a translation, switches the capture
        // button to its result state and lets a press on the overlay reveal the original image. On
        // success the torch button becomes a contrast button that opens ContrastActivity with
        // mCompleteResult wrapped in a CompleteTransfer binder.
        fun showResult(success: Boolean) {
            hideProgressBar()
            binding.tvSourceLanguage.isClickable = true
            binding.tvTargetLanguage.isClickable = true
            binding.captureButton.animation?.cancel()
            binding.captureButton.setState(binding.captureButton.resultState)
            binding.captureButton.isClickable = true
            binding.captureButton.visibility = View.VISIBLE
            // 255 is fully opaque, undoing the 102 that enterTranslateState set.
            binding.bottomPanel.background?.alpha = 255
            binding.bottomPanel.isClickable = true
            binding.tvSourceLanguage.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    android.R.color.white
                )
            )
            binding.tvTargetLanguage.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    android.R.color.white
                )
            )
            binding.ivExchange.alpha = 1.0f
            binding.ivExchange.isClickable = true
            // Hide the translated overlay while pressed to show the original image
            binding.overlay.setOnTouchListener { view, motionEvent ->
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        binding.overlay.visibility = View.GONE
                    }
                    MotionEvent.ACTION_UP -> {
                        binding.overlay.visibility = View.VISIBLE
                    }
                }
                // Returning true consumes the touch, so the later ACTION_UP is delivered here too.
                true
            }
            if (success) {
                binding.torchSelector.visibility = View.VISIBLE
                // Reuses the torch button's slot; reset puts back the flash icon and the fragment
                // as click handler.
                binding.torchSelector.setButtonDrawable(R.drawable.ic_contrast)
                binding.torchSelector.setOnClickListener {
                    val bundle = Bundle()
                    bundle.putBinder("complete_result", CompleteTransfer(mCompleteResult))
                    context?.run {
                        this@CameraFragment.startActivity(Intent(this, ContrastActivity::class.java).apply {
                            putExtras(bundle)
                        })
                        BitmapRotator.logEventWithParams("PT_camera_contrast")
                    }
                }
            }
            // Gallery picking stays hidden until reset.
            binding.galleryImage.visibility = View.INVISIBLE
        }
    }

    /**
     * Label binding shared by the states: while observing, the source label shows the display name
     * of sourceLanguageLive and the target label shows that of sourceLanguageSelection.
     */
    abstract inner class BaseState : TranslateState {
        override fun observeTranslateData(observe: Boolean) {
            if (observe) {
                // Uses the fragment, not the view lifecycle, as owner, so these observers stay
                // until the mState setter removes them.
                translateViewModel.sourceLanguageLive.observe(this@CameraFragment) {
                    binding.tvSourceLanguage.text = Locale.forLanguageTag(it).displayLanguage
                }
                translateViewModel.sourceLanguageSelection.observe(this@CameraFragment) {
                    binding.tvTargetLanguage.text = Locale.forLanguageTag(it).displayLanguage
                }
            } else {
                translateViewModel.sourceLanguageLive.removeObservers(this@CameraFragment)
                translateViewModel.sourceLanguageSelection.removeObservers(this@CameraFragment)
            }
        }
    }

    /**
     * Capture metadata from the camera, or set while a gallery image loads. translateImage needs
     * it, and reset clears it.
     */
    internal var mMetadata: CaptureMetadata? = null
    /**
     * Bitmap that applyLanguages translates again; while it is null, a language change cannot
     * re-run the last image.
     */
    internal var mPreviewBitmap: Bitmap? = null
    /**
     * Torch state to restore on reset. It is recorded in onImageSaved and on a flash click, and
     * forced to false on a gallery pick.
     */
    internal var mPreTorchState = false

    /**
     * Only ACTION_SEND with an EXTRA_STREAM uri is handled, and that image is translated as a
     * gallery image; other actions leave the camera preview as it is.
     */
    private fun handleIntent() {
        when (requireActivity().intent?.action) {
            Intent.ACTION_SEND -> {
                (requireActivity().intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))?.let {
                    setImageFromGallery(it)
                }
            }
        }
    }

    /**
     * Sends all listed clicks to onClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun initView(view: View) {
        binding.captureButton.setOnClickListener(this)
        binding.galleryImage.setOnClickListener(this)
        binding.closeImage.setOnClickListener(this)
        binding.ivExchange.setOnClickListener(this)
        binding.bottomPanel.setOnClickListener(this)
        binding.ivExchange.setOnClickListener(this)
        binding.tvSourceLanguage.setOnClickListener(this)
        binding.tvTargetLanguage.setOnClickListener(this)
        // The progress view swallows touches while a translation runs
        binding.lottieView.setOnTouchListener { _, _ -> true }
    }

    /**
     * True only when each selected language also appears in the opposite list, so a swap lands on
     * supported choices; indexOf compares whole Locale objects. Example: with source list [en, fr]
     * and target list [en, fr, ja], a source of fr and a target of ja give sourceList.indexOf(ja)
     * == -1, so swapping is disabled.
     */
    private fun judgeExchangeEnable(
        sourceSelected: Locale,
        targetSelected: Locale,
        sourceList: LocaleListCompat,
        targetList: LocaleListCompat
    ): Boolean {
        return sourceList.indexOf(targetSelected) != -1 && targetList.indexOf(sourceSelected) != -1
    }

    @SuppressLint("InflateParams")
    private fun languagePicker(context: Context, anchorView: View) {
        val dialog = Dialog(requireActivity(), R.style.CameraPickerDialog)
        val contentView = LayoutInflater.from(context).inflate(R.layout.layout_language_picker, null)
        dialog.setContentView(contentView)

        val sourcePicker: WheelView = contentView.findViewById(R.id.source_picker)
        val targetPicker: WheelView = contentView.findViewById(R.id.target_picker)
        val confirmTv: View = contentView.findViewById(R.id.confirm_tv)
        val swapTv: View = contentView.findViewById(R.id.swap_tv)

        val supportedSources = mState.getSourceLanguages()
        // Items carry the Locale's language code and display name, so stored tags are compared
        // against language codes only.
        val sourceItems = Array(supportedSources.size()) {
            LanguageItem(supportedSources[it].language, supportedSources[it].displayLanguage)
        }
        val selectedSourceTag = translateViewModel.getSourceLanguageFor(mState).value
        var sourceIndex = 0
        // There is no break here, so the last matching item wins; no match leaves the first item
        // selected.
        selectedSourceTag?.let { selTag ->
            sourceItems.forEachIndexed { index, item ->
                if (item.languageTag == selTag) {
                    sourceIndex = index
                }
            }
        }
        sourcePicker.setData(sourceItems.toList())
        sourcePicker.selectedItemPosition = sourceIndex

        val supportedTargets = mState.getTargetLanguages()
        val targetItems = Array(supportedTargets.size()) {
            LanguageItem(supportedTargets[it].language, supportedTargets[it].displayLanguage)
        }
        var targetIndex = 0
        // Compares each Locale's language code to the stored tag and stops at the first match.
        translateViewModel.getTargetLanguageFor(mState).value?.let { selTag ->
            for (index in 0..supportedTargets.size()) {
                if (supportedTargets[index]?.language == selTag) {
                    targetIndex = index
                    break
                }
            }
        }
        targetPicker.setData(targetItems.toList())
        targetPicker.selectedItemPosition = targetIndex

        // Starting values for the two listeners, which then track the wheels.
        var selectedSource = sourceItems[sourcePicker.selectedItemPosition]
        var selectedTarget = targetItems[targetPicker.selectedItemPosition]

        sourcePicker.setOnItemSelectedListener(object : WheelView.OnItemSelectedListener<LanguageItem> {
            override fun onItemSelected(wheelView: WheelView, data: LanguageItem, position: Int) {
                selectedSource = wheelView.getItem(position)
                swapTv.isEnabled = judgeExchangeEnable(
                    Locale.forLanguageTag(selectedSource.languageTag),
                    Locale.forLanguageTag(selectedTarget.languageTag),
                    supportedSources,
                    supportedTargets
                )
            }
        })

        targetPicker.setOnItemSelectedListener(object : WheelView.OnItemSelectedListener<LanguageItem> {
            override fun onItemSelected(wheelView: WheelView, data: LanguageItem, position: Int) {
                selectedTarget = wheelView.getItem(position)
                swapTv.isEnabled = judgeExchangeEnable(
                    Locale.forLanguageTag(selectedSource.languageTag),
                    Locale.forLanguageTag(selectedTarget.languageTag),
                    supportedSources,
                    supportedTargets
                )
            }
        })
        swapTv.isEnabled = judgeExchangeEnable(
            Locale.forLanguageTag(selectedSource.languageTag),
            Locale.forLanguageTag(selectedTarget.languageTag),
            supportedSources,
            supportedTargets
        )
        // Swap the selections of the two wheels
        swapTv.setOnClickListener {
            // Copied before the source wheel changes, so the target wheel receives the old source.
            val source = selectedSource
            sourcePicker.setSelectedItem(selectedTarget)
            targetPicker.setSelectedItem(source)
        }

        confirmTv.setOnClickListener {
            dialog.let {
                if (it.isShowing) {
                    it.dismiss()
                }
            }
            // Outside a result screen a change only updates settings and needs no network; on a
            // result screen it translates again and is blocked while offline.
            if (currentStatus !in listOf(
                    STATE_RESULT_FROM_CAMERA_SUCCESS,
                    STATE_RESULT_FROM_GALLERY_SUCCESS,
                    STATE_RESULT_FROM_CAMERA_FAIL,
                    STATE_RESULT_FROM_GALLERY_FAIL
                ) || BitmapRotator.isNetworkConnected(context)
            ) {
                mState.applyLanguages(selectedSource, selectedTarget)
                when (mState.getType()) {
                    TranslateState.DEFAULT_FLAG -> {
                        // The return@setOnClickListener inside the template skips this log if
                        // either tag is null.
                        BitmapRotator.logEventWithParams(
                            "PT_lan_click_success",
                            "${translateViewModel.getSourceLanguageFor(mState).value ?: return@setOnClickListener}&${
                                translateViewModel.getTargetLanguageFor(mState).value ?: return@setOnClickListener
                            }"
                        )
                    }
                    1 -> {
                        BitmapRotator.logEventWithParams(
                            "LO_lan_click_success",
                            "${translateViewModel.getSourceLanguageFor(mState).value ?: return@setOnClickListener}&${
                                translateViewModel.getTargetLanguageFor(mState).value ?: return@setOnClickListener
                            }"
                        )
                    }
                }
            } else {
                Snackbar.make(anchorView, R.string.network_unavailable, Snackbar.LENGTH_SHORT).show()
            }
        }

        // The panel is hidden while the dialog shows and made visible again on dismiss.
        dialog.setOnShowListener {
            binding.bottomPanel.visibility = View.INVISIBLE
        }

        dialog.setOnDismissListener {
            // A null activity means the fragment is detached, so binding is not touched; otherwise
            // the panel comes back and full-screen mode is applied again.
            if (activity == null) {
                return@setOnDismissListener
            }
            binding.bottomPanel.visibility = View.VISIBLE
            ImmersionBar.with(this@CameraFragment)
                .fullScreen(true)
                .init()
        }

        targetPicker.setVibratorEnable(true)
        sourcePicker.setVibratorEnable(true)
        dialog.show()
    }

    /**
     * Swaps the stored tags and passes the swapped pair to applyLanguages, which also saves them
     * and translates a shown result again. Example: source en and target fr become source fr and
     * target en. If either tag is missing, nothing changes.
     */
    private fun exchangeLanguage(context: Context) {
        val oldTargetLanguage =
            translateViewModel.getTargetLanguageFor(mState).value ?: return
        val oldSourceLanguage =
            translateViewModel.getSourceLanguageFor(mState).value ?: return
        translateViewModel.getSourceLanguageFor(mState)
            .value = oldTargetLanguage
        translateViewModel.getTargetLanguageFor(mState)
            .value = oldSourceLanguage
        val sourceLanguage = Locale.forLanguageTag(oldTargetLanguage)
        val targetLanguage = Locale.forLanguageTag(oldSourceLanguage)
        mState.applyLanguages(
            LanguageItem(oldTargetLanguage, sourceLanguage.displayLanguage),
            LanguageItem(oldSourceLanguage, targetLanguage.displayLanguage)
        )
    }

    private fun initPreviewView(view: View) {
        // Registers this fragment with configureView along with the camera view.
        mCameraSource.configureView(requireContext(), binding.cameraView, this)
    }

    private fun takePicture(context: Context) {
        // The result comes back through the CameraCallback methods onPicturetaked or
        // onPicturetakeFail.
        mCameraSource.mCamera.takePicture()
    }

    /**
     * img is a ByteArray from the camera or a Uri from the gallery; Glide decodes either one as a
     * bitmap into the preview.
     */
    private fun doOcrTranslate(img: Any) {
        Glide.with(requireContext())
            .asBitmap()
            .load(img)
            // Starts recognition once the image has been loaded; an image without capture
            // metadata gets it there.
            .listener(PreviewImageListener(this))
            .into(binding.ivPreview)
    }

    /**
     * Camera captures fill the preview with CENTER_CROP, while setImageFromUri uses CENTER_INSIDE
     * so a whole gallery picture shows. Preview and overlay always get the same scale type, so the
     * overlay lines up.
     */
    private fun onImageSaved(data: ByteArray, metadata: CaptureMetadata) {
        mMetadata = metadata
        binding.ivPreview.scaleType = ImageView.ScaleType.CENTER_CROP
        binding.overlay.scaleType = ImageView.ScaleType.CENTER_CROP
        doOcrTranslate(data)
        // The torch state is recorded before it is switched off, so reset can restore it.
        mPreTorchState = binding.torchSelector.isChecked
        mCameraSource.setTorch(false)
    }

    /**
     * Always shows the camera access message whatever exc holds; the only button finishes the
     * activity, and the dialog cannot be cancelled.
     */
    private fun showErrorAlert(context: Context, exc: Exception) {
        AlertDialog.Builder(context)
            .setTitle(android.R.string.dialog_alert_title)
            .setMessage(
                R.string.failed_to_access_camera
            )
            .setPositiveButton(
                android.R.string.ok
            ) { _, _ -> activity?.finish() }
            .setCancelable(false)
            .create()
            .show()
    }

    /**
     * Shows the banner with the throwable's message, or empty text when there is none, and hides
     * it again after 2000 ms.
     */
    private fun showTranslateError(throwable: Throwable? = null) {
        binding.failToast.visibility = View.VISIBLE
        binding.failToastText.text = throwable?.message
            ?: ""
        binding.failToast.postDelayed({
            binding.failToast.visibility = View.GONE
        }, 2000)
    }

    /**
     * Gallery, shared and screenshot images all come through here. The status becomes
     * STATE_TRANSLATING_GALLERY before the load, so the outcome maps to the gallery result states.
     */
    private fun setImageFromUri(uri: Uri) {
        currentStatus = STATE_TRANSLATING_GALLERY
        binding.ivPreview.scaleType = ImageView.ScaleType.CENTER_INSIDE
        binding.overlay.scaleType = ImageView.ScaleType.CENTER_INSIDE
        enterTranslateState()
        doOcrTranslate(uri)
    }

    /**
     * Locks the controls while a translation runs: language labels and the capture button stop
     * responding, the panel background drops to alpha 102 of 255 and the exchange icon to half
     * opacity. Overlay, torch and gallery buttons are hidden until showResult or reset brings them
     * back.
     */
    internal fun enterTranslateState() {
        binding.tvSourceLanguage.isClickable = false
        binding.tvTargetLanguage.isClickable = false
        binding.captureButton.startAnimation(binding.captureButton.loadingAnimation)
        binding.captureButton.isClickable = false
        binding.bottomPanel.background?.alpha = 102
        binding.bottomPanel.isClickable = false
        binding.tvSourceLanguage.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorGray))
        binding.tvTargetLanguage.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.colorGray
            )
        )
        binding.ivExchange.alpha = 0.5f
        binding.ivExchange.isClickable = false
        binding.overlay.visibility = View.INVISIBLE
        binding.torchSelector.visibility = View.INVISIBLE
        binding.galleryImage.visibility = View.INVISIBLE
    }

    /**
     * Loads the saved pair from the prefer_camera preferences. A saved source that is not in
     * LanguageLists.sourceLanguageTags() falls back to English, while the target defaults to the
     * device language with no filtering. Example: no saved values on a device set to de gives
     * source en and target de.
     */
    internal fun readLanguage() {
        val nativeLanguageTag = Locale.getDefault().language
        val defaultSourceLanguage = Locale.ENGLISH
        val defaultSourceLanguageTag = if (nativeLanguageTag == defaultSourceLanguage.language) {
            defaultSourceLanguage.language
        } else {
            defaultSourceLanguage.language
        }
        val context = context ?: return
        val sharedPreferences =
            context.getSharedPreferences("prefer_camera", Context.MODE_PRIVATE)
                ?: return
        var sourceTag = sharedPreferences.getString(
            "key_source_lang",
            defaultSourceLanguageTag
        ) ?: defaultSourceLanguageTag
        sourceTag = sourceTag.takeIf { it in LanguageLists.sourceLanguageTags() } ?: defaultSourceLanguage.language
        val targetTag = sharedPreferences.getString(
            "key_target_lang",
            Locale.getDefault().language
        ) ?: Locale.getDefault().language
        translateViewModel.getSourceLanguageFor(mState).value = sourceTag
        translateViewModel.getTargetLanguageFor(mState).value = targetTag
    }

    /**
     * Same pattern with the label keys. Missing values fall back to the view model's current live
     * values, and a source that is not a supported source tag falls back to English.
     */
    internal fun readLanguageLabel() {
        val context = context ?: return
        val sharedPreferences =
            context.getSharedPreferences("prefer_camera", Context.MODE_PRIVATE)
                ?: return
        val storedSource = sharedPreferences.getString(
            "key_source_lang_label",
            translateViewModel.sourceLanguageSelection.value
        ) ?: translateViewModel.sourceLanguageSelection.value
        val displaySource = storedSource?.takeIf { it in LanguageLists.sourceLanguageTags() } ?: Locale.ENGLISH.language
        val displayTarget = sharedPreferences.getString(
            "key_target_lang_label",
            translateViewModel.sourceLanguageLive.value
        ) ?: translateViewModel.sourceLanguageLive.value
        translateViewModel.getSourceLanguageFor(mState).value = displaySource
        translateViewModel.getTargetLanguageFor(mState).value = displayTarget
    }

    /**
     * Null when no capture metadata is held; otherwise the view model's LiveData carrying the
     * recognition and translation result.
     */
    internal fun translateImage(
        bitmap: Bitmap,
        sourceLanguage: String,
        targetLanguage: String
    ): LiveData<Result<CompleteResult>>? {
        return mMetadata?.let {
            translateViewModel.getImageResult(bitmap, it, sourceLanguage, targetLanguage)
        }
    }

    /**
     * A translating status becomes the matching fail status; any other status is kept. The return
     * inside the map builder leaves the method and skips the failure event when either tag is
     * null.
     */
    internal fun recognitionFailure(throwable: Throwable? = null) {
        if (currentStatus == STATE_TRANSLATING_CAMERA) {
            currentStatus = STATE_RESULT_FROM_CAMERA_FAIL
        } else if (currentStatus == STATE_TRANSLATING_GALLERY) {
            currentStatus = STATE_RESULT_FROM_GALLERY_FAIL
        }
        showTranslateError(throwable)
        when (mState.getType()) {
            TranslateState.DEFAULT_FLAG -> {
                BitmapRotator.reportFailure("PT__camera_click_fail", currentStatus, throwable)
            }
            1 -> {
                BitmapRotator.reportFailure("LO__camera_click_fail", currentStatus, throwable)
            }
        }
        BitmapRotator.logEventWithParams("Trans_translate_failure", hashMapOf<String, Any>().apply {
            put(
                "language", "${translateViewModel.getSourceLanguageFor(mState).value ?: return}" +
                        "-${translateViewModel.getTargetLanguageFor(mState).value ?: return}"
            )
            put("moduleType", "modulePic")
            put("errorMessage", throwable?.message ?: "unknown error")
        })
    }

    /**
     * Moves a translating status to its success status. A fail status also becomes a success
     * status, which happens after a new translation from a result screen. Then newBitmap is drawn
     * over the preview. The return inside a map builder ends the method before drawing when either
     * tag is null.
     */
    internal fun recognitionSuccess(newBitmap: Bitmap?) {
        when (currentStatus) {
            STATE_TRANSLATING_CAMERA -> {
                currentStatus = STATE_RESULT_FROM_CAMERA_SUCCESS
                BitmapRotator.logEventWithParams("PT__camera_click_success")
                BitmapRotator.logEventWithParams("Trans_translate_success", hashMapOf<String, Any>().apply {
                    put(
                        "language",
                        "${translateViewModel.getSourceLanguageFor(mState).value ?: return}" +
                                "-${translateViewModel.getTargetLanguageFor(mState).value ?: return}"
                    )
                    put("moduleType", "modulePic")
                })
            }
            STATE_TRANSLATING_GALLERY -> {
                currentStatus = STATE_RESULT_FROM_GALLERY_SUCCESS
                BitmapRotator.logEventWithParams("PT__gallery_click_success")
                BitmapRotator.logEventWithParams("Trans_translate_success", hashMapOf<String, Any?>().apply {
                    put(
                        "language", "${translateViewModel.getSourceLanguageFor(mState).value ?: return}" +
                                "-${translateViewModel.getTargetLanguageFor(mState).value ?: return}"
                    )
                    put("moduleType", "modulePic")
                })
            }
            STATE_RESULT_FROM_CAMERA_FAIL -> {
                currentStatus = STATE_RESULT_FROM_CAMERA_SUCCESS
            }
            STATE_RESULT_FROM_GALLERY_FAIL -> {
                currentStatus = STATE_RESULT_FROM_GALLERY_SUCCESS
            }
        }
        context?.run {

            // Loaded as a Drawable so the listener can set it on the overlay itself.
            Glide.with(this)
                .load(newBitmap)
                .listener(object : RequestListener<Drawable> {
                    // Returning false leaves handling of the failure to Glide.
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        return false
                    }

                    // Returning true tells Glide the resource was handled, which is why the
                    // drawable is set and the overlay shown here by hand.
                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        binding.overlay.visibility = View.VISIBLE
                        binding.overlay.setImageDrawable(resource)
                        return true
                    }
                })
                .into(binding.overlay)
        }

    }

    internal fun showProgressBar() {
        binding.lottieView.visibility = View.VISIBLE
    }

    internal fun hideProgressBar() {
        binding.lottieView.visibility = View.GONE
    }

    /**
     * Screenshot images take the gallery path and log the same event.
     */
    fun setImageFromShot(uri: Uri) {
        setImageFromUri(uri)
        BitmapRotator.logEventWithParams("PT_gallery_iden_click")
    }

    fun setImageFromGallery(uri: Uri) {
        setImageFromUri(uri)
        BitmapRotator.logEventWithParams("PT_gallery_iden_click")
    }

    /**
     * When true, reset finishes the activity instead of returning to the camera.
     */
    fun setScreenShotMode(mode: Boolean) {
        screenShotMode = mode
    }

    internal var screenShotMode = false

    /**
     * Dispatches by view id. Capture, gallery, close, picker and exchange clicks are dropped
     * whenever BitmapRotator.isFastClick reports a repeat.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.capture_button -> {
                if (BitmapRotator.isFastClick(v)) {
                    return
                }
                // From a result screen the capture button starts over; while translating it does
                // nothing, because no branch matches 500 or 501.
                if (currentStatus != STATE_CAMERA) {
                    when (currentStatus) {
                        STATE_RESULT_FROM_CAMERA_SUCCESS,
                        STATE_RESULT_FROM_GALLERY_SUCCESS,
                        STATE_RESULT_FROM_CAMERA_FAIL,
                        STATE_RESULT_FROM_GALLERY_FAIL -> {
                            mState.reset()
                            when (mState.getType()) {
                                TranslateState.DEFAULT_FLAG -> {
                                    BitmapRotator.logEventWithParams("PT_exit")
                                    BitmapRotator.logEventWithParams("PT_camera_refresh")
                                }
                                1 -> {
                                    BitmapRotator.logEventWithParams("LO_camera_refresh")
                                }
                            }
                        }
                    }
                } else {
                    val context: Context = v.context
                    if (!BitmapRotator.isNetworkConnected(context)) {
                        Snackbar.make(v, R.string.network_unavailable, Snackbar.LENGTH_SHORT).show()
                        return
                    }
                    // The status is set before the capture so the later outcome maps to the camera
                    // states.
                    currentStatus = STATE_TRANSLATING_CAMERA
                    enterTranslateState()
                    takePicture(v.context)
                    when (mState.getType()) {
                        TranslateState.DEFAULT_FLAG -> {
                            BitmapRotator.logEventWithParams("PT_camera_click")
                        }
                        1 -> {
                            BitmapRotator.logEventWithParams("LO_camera_click")
                        }
                    }
                }
            }
            R.id.gallery_image -> {
                if (BitmapRotator.isFastClick(v)) {
                    return
                }
                val context: Context = v.context
                // Picking needs network. The torch is switched off and its recorded state cleared
                // even when no picker app is found.
                if (BitmapRotator.isNetworkConnected(context)) {
                    try {
                        val openAlbumIntent = Intent(Intent.ACTION_PICK)
                        openAlbumIntent.type = "image/*"
                        startActivityForResult(openAlbumIntent, REQUEST_CODE_SELECT_IMAGE)
                        BitmapRotator.logEventWithParams("PT_gallery_click")
                    } catch (ex: ActivityNotFoundException) {
                        binding.failToast.visibility = View.VISIBLE
                        binding.failToastText.text =
                            this@CameraFragment.context?.getString(R.string.gallery_not_find)
                        binding.failToast.postDelayed(
                            { binding.failToast.visibility = View.GONE },
                            2000
                        )
                    }
                    mCameraSource.setTorch(false)
                    mPreTorchState = false
                } else {
                    Snackbar.make(v, R.string.network_unavailable, Snackbar.LENGTH_SHORT).show()
                }
            }
            R.id.flash_image -> {
                // The torch follows the toggle's checked state; a view that is not Checkable turns
                // it off.
                mCameraSource.setTorch((v as? Checkable)?.isChecked == true)
                mPreTorchState = (v as? Checkable)?.isChecked == true
                BitmapRotator.logEventWithParams("PT_flash_click")
            }
            R.id.close_image -> {
                if (BitmapRotator.isFastClick(v)) {
                    return
                }
                // On a result screen, close returns to the camera; otherwise it leaves the
                // activity.
                if (currentStatus in listOf(
                        STATE_RESULT_FROM_GALLERY_SUCCESS,
                        STATE_RESULT_FROM_CAMERA_SUCCESS,
                        STATE_RESULT_FROM_CAMERA_FAIL,
                        STATE_RESULT_FROM_GALLERY_FAIL
                    )
                ) {
                    mState.reset()
                    return
                }
                activity?.finish()
            }
            R.id.help_image,
            R.id.hint_text,
            R.id.status_text -> {
                if (BitmapRotator.isFastClick(v)) {
                    return
                }
                languagePicker(v.context, v)
            }
            R.id.switch_camera_button -> {
                if (BitmapRotator.isFastClick(v)) {
                    return
                }
                exchangeLanguage(v.context)
                BitmapRotator.logEventWithParams("PT_lan_click_switch")
            }
        }
    }

    /**
     * A picked image starts a gallery translation. The language request codes only save the
     * returned languageTag and do not update the view model here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_SELECT_IMAGE) {
            data?.data?.let {
                setImageFromGallery(it)
            }
        } else if (requestCode == REQUEST_CODE_SELECT_SOURCE_LANGUAGE) {
            val languageTag =
                data?.getStringExtra("languageTag") ?: return
            val context = context ?: return
            BitmapRotator.savePreference(context, "key_source_lang", languageTag)
        } else if (requestCode == REQUEST_CODE_SELECT_TARGET_LANGUAGE) {
            val languageTag =
                data?.getStringExtra("languageTag") ?: return
            val context = context ?: return
            BitmapRotator.savePreference(context, "key_target_lang", languageTag)
        }
    }

    /**
     * Order matters here. mState can be set before binding, because LiveData delivers to observers
     * only once the fragment is started. binding and mCameraSource must exist before
     * initPreviewView, initView and reset. handleIntent runs after reset, so a shared image is not
     * reset away.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ImmersionBar.with(this).hideBar(BarHide.FLAG_HIDE_BAR).fullScreen(true).init()
        mState = photoTranslateState
        binding = CameraScreenBinding.bind(view)
        mCameraSource = CameraSource()
        initPreviewView(view)
        initView(view)
        mState.reset()
        handleIntent()
        mCameraSource.callback = this
        // Back from a result screen returns to the camera; otherwise it finishes the activity. The
        // callback is tied to the view lifecycle and goes away with the view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    when (currentStatus) {
                        STATE_RESULT_FROM_CAMERA_SUCCESS,
                        STATE_RESULT_FROM_GALLERY_SUCCESS,
                        STATE_RESULT_FROM_CAMERA_FAIL,
                        STATE_RESULT_FROM_GALLERY_FAIL -> {
                            mState.reset()
                        }
                        else -> {
                            activity?.finish()
                        }
                    }
                }
            })
    }

    override fun cameraInitializeFail(exception: Exception) {
        showErrorAlert(requireContext(), exception)
    }

    /**
     * Drops a capture that completes after the fragment is detached or its activity is destroyed.
     */
    override fun onPicturetaked(data: ByteArray, metadata: CaptureMetadata) {
        if (isDetached || activity == null || requireActivity().isDestroyed) {
            return
        }
        onImageSaved(data, metadata)
    }

    override fun onPicturetakeFail(exception: Exception) {
        showErrorAlert(requireActivity(), exception)
    }

    /**
     * 0 checks the torch toggle, 1 unchecks it, and any other value is ignored.
     */
    override fun onStatusChange(state: Int) {
        if (state == 0) {
            binding.torchSelector.isChecked = true
        } else if (state == 1) {
            binding.torchSelector.isChecked = false
        }
    }

    /**
     * The torch goes off whenever the fragment pauses, while mPreTorchState is left unchanged.
     */
    override fun onPause() {
        super.onPause()
        mCameraSource.setTorch(false)
    }

    /**
     * Status codes are grouped by hundreds: 100 for the preview, 400 to 403 for results and 500 to
     * 501 for translating. The request codes tell onActivityResult which request returned.
     */
    companion object {
        const val REQUEST_CODE_SELECT_IMAGE = 1000
        const val REQUEST_CODE_SELECT_SOURCE_LANGUAGE = 1100
        const val REQUEST_CODE_SELECT_TARGET_LANGUAGE = 1200
        const val STATE_CAMERA = 100
        const val STATE_SELECT_IMAGE = 300
        const val STATE_RESULT_FROM_CAMERA_SUCCESS = 400
        const val STATE_RESULT_FROM_GALLERY_SUCCESS = 401
        const val STATE_RESULT_FROM_CAMERA_FAIL = 402
        const val STATE_RESULT_FROM_GALLERY_FAIL = 403
        const val STATE_TRANSLATING_CAMERA = 500
        const val STATE_TRANSLATING_GALLERY = 501
        const val EXTRA_DATA = "data"
        const val ACTION_FOR_DICTIONARY_TRANS = "com.cylerex.translate.ACTION_FOR_DICTIONARY_TRANS_DETAIL"

    }
}
