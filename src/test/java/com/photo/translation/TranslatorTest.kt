/*
 * Calls BitmapTextRenderer.translate directly against the server that TestSupport starts. Texts
 * come back in input order, a same-language request returns them unchanged, and an unserved pair
 * or a wrong secret gives null. setUp calls startServer before each test, which sets the key and
 * the secret again and so clears the wrong secret set by the last test.
 */
package com.photo.translation

import org.robolectric.RuntimeEnvironment
import com.cylerex.PhotoTranslateController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import photo.translate.core.translation.BitmapTextRenderer

@RunWith(RobolectricTestRunner::class)
class TranslatorTest {
    private lateinit var translator: BitmapTextRenderer

    @Before
    fun setUp() {
        TestSupport.startServer()
        translator = BitmapTextRenderer.getInstance(RuntimeEnvironment.getApplication())
    }

    @Test
    fun translatesEachTextInOrderBothWays() {
        val spanish = translator.translate("en", "es", listOf("Good morning", "The house is red"))!!.result.texts
        assertEquals(2, spanish.size)
        assertEquals("La casa es roja", spanish[1])
        // Only the second text is pinned exactly. The first must merely differ from its English
        // input.
        assertNotEquals("Good morning", spanish[0])
        val english = translator.translate("es", "en", listOf("La casa es roja"))!!.result.texts
        assertEquals(listOf("The house is red"), english)
    }

    @Test
    fun sameLanguageGivesTheTextsBack() {
        // Texts with a space, "&" and "=" must come back exactly as given.
        assertEquals(listOf("a b", "c&d=e"), translator.translate("en", "en", listOf("a b", "c&d=e"))!!.result.texts)
    }

    @Test
    fun unservedPairAndWrongKeyGiveNoTranslation() {
        assertNull(translator.translate("en", "ja", listOf("Hello")))
        // With a wrong secret the request gets no translation, and translate answers null instead
        // of throwing.
        PhotoTranslateController.serverAppSecret = "wrong"
        assertNull(translator.translate("en", "es", listOf("Hello")))
    }
}
