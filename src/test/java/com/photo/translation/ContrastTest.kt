/*
 * Follows a capture result into ContrastActivity's list and on to ContrastEditActivity, building
 * each activity from the intent the previous one recorded. It checks a list row and what a row
 * click copies, and a ResultAdapter given a response with an empty translation. On the edit screen
 * it checks the texts, retranslation, the copy buttons and the failure path. The translations come
 * from the two picture lines that CameraScreen prepares.
 */
package com.photo.translation

import android.content.ClipboardManager
import android.view.View
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import com.cylerex.PhotoTranslateController
import com.cylerex.translate.ocr.result.ContrastActivity
import com.cylerex.translate.ocr.result.ContrastEditActivity
import app.translate.core.ui.contrast.ContrastEditFragment
import app.translate.core.ui.contrast.ResultAdapter
import com.cylerex.translate.network.TransResponse
import com.cylerex.translate.ocr.datasource.CompleteResult
import com.cylerex.translate.ocr.result.Block
import com.cylerex.translate.ocr.result.OcrResult
import com.cylerex.translate.ocr.result.SerializableRect
import com.google.gson.Gson
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
class ContrastTest {

    /**
     * Text of the first item of the primary clip. The !! fails the test if nothing was ever
     * copied.
     */
    private fun clipboard() = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)
        .primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun listShowsEachLineWithItsTranslationAndOpensTheEditScreen() {
        val screen = CameraScreen()
        screen.click(R.id.capture_button)
        screen.awaitResult()
        screen.fragment.binding.torchSelector.performClick()
        // The camera screen only recorded the intent, so the list activity is built from that
        // intent here.
        val list = Robolectric.buildActivity(ContrastActivity::class.java, shadowOf(screen.activity).nextStartedActivity).setup().get()
        val recycler = list.findViewById<RecyclerView>(R.id.recycler_view).apply {
            // The RecyclerView creates view holders only after exact sizes and a layout pass.
            // Without them findViewHolderForAdapterPosition gives null.
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 1600)
        }
        assertEquals(2, recycler.adapter!!.itemCount)
        val row = recycler.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Good morning", row.findViewById<TextView>(R.id.cciSourceText).text.toString())
        assertEquals("Buenos días", row.findViewById<TextView>(R.id.cciTargetText).text.toString())
        // Clicking a row copies its source and its translation joined by one space, and shows a
        // toast.
        row.performClick()
        assertEquals("Good morning Buenos días", clipboard())
        assertEquals("Copied to the clipboard", ShadowToast.getTextOfLatestToast())
        // A response whose second translation is empty is bound straight to a new adapter. After
        // binding row 1, the holder's source text is empty too, which is what the assertion
        // expects.
        val untranslated = Gson().fromJson("{\"result\":{\"texts\":[\"Hola\",\"\"]}}", TransResponse::class.java)
        val blocks = listOf("Hello", "Good morning").map { Block(it, SerializableRect()) }
        ResultAdapter(CompleteResult("en", "es", OcrResult(blocks), untranslated)).run {
            val holder = onCreateViewHolder(recycler, 0)
            onBindViewHolder(holder, 0)
            onBindViewHolder(holder, 1)
            assertEquals("", holder.sourceText.text.toString())
        }

        // empty_text opens the edit screen. The first ImageButton in the toolbar then finishes the
        // list.
        list.findViewById<View>(R.id.empty_text).performClick()
        val editIntent = shadowOf(list).nextStartedActivity
        assertEquals(ContrastEditActivity::class.java.name, editIntent.component!!.className)
        val toolbar = list.findViewById<MaterialToolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertTrue(list.isFinishing)

        val edit = Robolectric.buildActivity(ContrastEditActivity::class.java, editIntent).setup().get()
        val fragment = edit.supportFragmentManager.fragments.single() as ContrastEditFragment
        val binding = fragment.binding
        // The edit screen starts with all sources and all translations, each set joined by
        // newlines in block order.
        assertEquals("The house is red\nGood morning", binding.inputEditText.text.toString())
        assertEquals("La casa es roja\nBuenos días", binding.resultText.text.toString())

        // Sets the text, focuses the field and presses the translate button.
        fun translate(text: String) {
            binding.inputEditText.setText(text)
            binding.inputEditText.requestFocus()
            binding.contrastEdit.performClick()
        }
        translate("The house is red")
        // Progress shows at once, and the new result replaces the old text once the progress
        // hides.
        assertEquals(View.VISIBLE, binding.progressBar.visibility)
        TestSupport.idleUntil(30) { binding.progressBar.visibility == View.GONE }
        assertEquals("La casa es roja", binding.resultText.text.toString())

        // Empty input starts no translation, so no progress appears.
        translate("")
        assertEquals(View.GONE, binding.progressBar.visibility)

        binding.inputEditText.setText("Good morning")
        // copyActive copies the field's current text even before it is translated. copyResult
        // copies the last result.
        binding.copyActive.performClick()
        assertEquals("Good morning", clipboard())
        binding.copyResult.performClick()
        assertEquals("La casa es roja", clipboard())
        assertEquals("Copied", ShadowToast.getTextOfLatestToast())

        // A wrong secret makes the translation fail: the toast shows the network message and the
        // previous result stays.
        PhotoTranslateController.serverAppSecret = "wrong"
        translate("Good morning")
        TestSupport.idleUntil(30) { binding.progressBar.visibility == View.GONE }
        assertEquals("Network connection is disabled, please try again", ShadowToast.getTextOfLatestToast())
        assertEquals("La casa es roja", binding.resultText.text.toString())
    }
}
