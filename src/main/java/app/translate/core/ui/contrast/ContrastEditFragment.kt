/*
 * Shows OCR text beside its translation and lets the user edit the source text and translate it
 * again. onCreate takes a CompleteResult from a binder argument. onViewCreated joins the OCR
 * blocks and the translated texts into newline-separated strings, loads language codes from shared
 * preferences and wires the listeners. FocusChangeListener switches the action button between edit
 * mode, which reopens the keyboard, and translate mode, which splits the input by line and
 * observes the view model's translation. Every listener and keyboard helper reads the lateinit
 * binding, so none may run before onViewCreated assigns it.
 */
package app.translate.core.ui.contrast

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.MutableLiveData
import com.photo.translation.databinding.EditorScreenBinding
import app.translate.ocr.contrast.ui.ContrastViewModelFactory
import app.camera.translator.ocr.util.BitmapRotator
import app.camera.translator.ocr.util.LanguageLists
import com.cylerex.translate.R
import com.cylerex.translate.ocr.datasource.CompleteResult
import com.cylerex.translate.ocr.result.CompleteTransfer
import java.util.Locale

class ContrastEditFragment : Fragment(R.layout.contrast_edit_layout), View.OnClickListener {
    /**
     * Assigned only in onViewCreated; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: EditorScreenBinding
    /**
     * Both codes stay "en" until loadLanguagePreferences overwrites them; the translate listener
     * reads them at tap time.
     */
    val sourceLanguage = MutableLiveData("en")
    val targetLanguage = MutableLiveData("en")
    val viewModel by viewModels<PlaceholderViewModel> {
        ContrastViewModelFactory()
    }
    /**
     * Stays null when the argument is absent or is not a CompleteTransfer; both text views then
     * keep their layout contents.
     */
    var completeResult: CompleteResult? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The safe cast turns a missing or wrongly typed binder into null instead of throwing.
        val transfer = arguments?.getBinder("complete_result") as? CompleteTransfer
        completeResult = transfer?.completeResult
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = EditorScreenBinding.bind(view)
        val result = completeResult
        if (result != null) {
            val builder = StringBuilder()
            var i = 0
            // The counts let each loop leave out the newline after its last item, so three blocks
            // "a", "b", "c" become "a\nb\nc" with two separators.
            val blocks = result.ocrResult?.blocks?.size ?: 0
            val texts = result.transResponse?.result?.texts?.size ?: 0
            result.ocrResult?.blocks?.forEach {
                builder.append(it.text)
                if (i < blocks - 1) {
                    builder.append("\n")
                }
                i++
            }
            binding.inputEditText.setText(builder)
            // The builder and counter are reused, so both are reset before the second join.
            builder.clear()
            i = 0
            result.transResponse?.result?.texts?.forEach {
                builder.append(it)
                if (i < texts - 1) {
                    builder.append("\n")
                }
                i++
            }
            binding.resultText.setText(builder)
        }

        // Overwrites the "en" defaults before a translate tap can read them.
        loadLanguagePreferences()
        binding.copyActive.setOnClickListener(this)
        binding.copyResult.setOnClickListener(this)
        binding.inputEditText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // A tap leaves the field focused, where the button translates.
                binding.contrastEdit.setImageResource(R.drawable.contrast_translate_ic)
            }
        })
        binding.inputEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Only edits made while the field is focused change the button; empty input
                // disables translating.
                if (binding.inputEditText.hasFocus()) {
                    binding.contrastEdit.isEnabled = !(s == null || s.isEmpty())
                }
            }
        })
        // The focus state, not a click on the field, decides what contrastEdit does, because each
        // focus change installs a new click listener.
        binding.inputEditText.onFocusChangeListener = FocusChangeListener(this)
        binding.toolbar.setNavigationOnClickListener {
            hideKeyboard()
            activity?.finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // showKeyboard requests focus on each resume, and gaining focus puts the button into
        // translate mode.
        showKeyboard()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.copy_active -> {
                BitmapRotator.copyToClipboard(
                    v.context,
                    "Contrast",
                    binding.inputEditText.text ?: return
                )
                Toast.makeText(v.context, R.string.copied, Toast.LENGTH_SHORT).show()
                BitmapRotator.logEventWithParams("PT_edit_copy", hashMapOf("type" to "1"))
            }

            R.id.copy_result -> {
                BitmapRotator.copyToClipboard(v.context, "Contrast", binding.resultText.text ?: return)
                Toast.makeText(v.context, R.string.copied, Toast.LENGTH_SHORT).show()
                BitmapRotator.logEventWithParams("PT_edit_copy", hashMapOf("type" to "2"))
            }
        }
    }

    fun loadLanguagePreferences() {
        val context = this.context ?: return
        val sharedPreferences =
            context.getSharedPreferences("prefer_camera", Context.MODE_PRIVATE) ?: return

        var sourceCode = sharedPreferences.getString(
            "key_source_lang",
            Locale.ENGLISH.language
        ) ?: Locale.ENGLISH.language
        // An unsupported stored source tag falls back to English; the target code has no such
        // check and defaults to the device locale's language.
        if (sourceCode !in LanguageLists.sourceLanguageTags()) {
            sourceCode = Locale.ENGLISH.language
        }

        val targetCode = sharedPreferences.getString(
            "key_target_lang",
            Locale.getDefault().language
        ) ?: Locale.getDefault().language

        sourceLanguage.value = sourceCode
        targetLanguage.value = targetCode
    }

    fun hideKeyboard() {
        val activity = activity ?: return
        // Clearing focus makes FocusChangeListener switch the button to edit mode.
        binding.inputEditText.clearFocus()
        val imm =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.inputEditText.windowToken, 0)
    }

    fun showKeyboard() {
        // Focus is requested before the activity check, so translate mode is set even when no
        // keyboard can be shown.
        binding.inputEditText.requestFocus()
        val activity = activity ?: return
        val imm =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(binding.inputEditText, 0)
    }

    /**
     * The nested listeners reach the fragment through this instance's fragment field.
     */
    class FocusChangeListener(private val fragment: ContrastEditFragment) : View.OnFocusChangeListener {

        /**
         * Gaining focus turns the button into translate; losing focus turns it back into edit.
         */
        override fun onFocusChange(v: View?, hasFocus: Boolean) {
            if (hasFocus) {
                fragment.binding.contrastEdit.setImageResource(R.drawable.contrast_translate_ic)
                // Each focus change replaces the button's previous click listener, so only one
                // mode is active at a time.
                fragment.binding.contrastEdit.setOnClickListener(TranslateClickListener(this))
            } else {
                fragment.binding.contrastEdit.setImageResource(R.drawable.icon_edit)
                fragment.binding.contrastEdit.setOnClickListener(EditClickListener(this))
            }
        }

        class TranslateClickListener(private val focus: FocusChangeListener) : View.OnClickListener {
            override fun onClick(view: View?) {
                // An empty field returns here, before the progress bar is shown or any event is
                // logged.
                if (TextUtils.isEmpty(focus.fragment.binding.inputEditText.text)) {
                    return
                }
                // Splitting on newlines reverses the joining in onViewCreated, so "a\nb" is sent
                // as the two texts "a" and "b".
                val texts = focus.fragment.binding.inputEditText.text?.split(Regex("\\n"))
                    ?: return
                // A missing language or context only skips the request; the event is still tracked.
                run {
                    focus.fragment.binding.progressBar.visibility = View.VISIBLE
                    val sourceCode = focus.fragment.sourceLanguage.value ?: return@run
                    val targetCode = focus.fragment.targetLanguage.value ?: return@run
                    // Hiding the keyboard clears focus, which switches the button back to edit
                    // mode before the request starts.
                    focus.fragment.hideKeyboard()
                    val context = focus.fragment.context ?: return@run
                    // The returned LiveData is observed with viewLifecycleOwner, so delivery stops
                    // when the view is destroyed; each tap attaches a new observer.
                    focus.fragment.viewModel.translate(
                        context,
                        sourceCode,
                        targetCode,
                        texts
                    ).observe(
                        focus.fragment.viewLifecycleOwner,
                        TranslateResultObserver(
                            focus.fragment
                        )
                    )
                }
                // The language pair is built from the current values, for example "en-fr", and
                // reads "null" for a code that is unset.
                BitmapRotator.logEventWithParams(
                    "PT_edit_start_translate",
                    hashMapOf("language" to "${focus.fragment.sourceLanguage.value}-${focus.fragment.targetLanguage.value}")
                )
            }
        }

        class EditClickListener(private val focus: FocusChangeListener) : View.OnClickListener {
            override fun onClick(v: View?) {
                // Requesting focus makes FocusChangeListener switch the button to translate mode.
                focus.fragment.showKeyboard()
                BitmapRotator.logEventWithParams("PT_edit_edit")
            }
        }
    }
}
