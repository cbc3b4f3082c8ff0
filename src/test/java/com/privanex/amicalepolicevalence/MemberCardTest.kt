/*
 * Checks MemberCardActivity against the test server for four member numbers. 1024 gets a current
 * card with a QR code and a save button, 2048 an expired card, 4096 a card with no paid year, and
 * 9999 an unknown-member error. card() stores a logged-in session for the given number, opens the
 * activity directly and waits until its loading indicator is gone, which is when the answer has
 * been applied.
 */
package com.privanex.amicalepolicevalence

import android.graphics.drawable.BitmapDrawable
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MemberCardTest {

    private fun card(memberId: String): MemberCardActivity {
        // The value is unused: this is evaluated only for its side effect, before the activity
        // starts.
        TestServer.server
        SessionManager(context).saveLoginState("Adhérent", memberId, null)
        val card = launch(MemberCardActivity::class.java).get()
        waitFor("card") { card.findViewById<View>(R.id.pb_loading_card).visibility == View.GONE }
        return card
    }

    @Test
    fun fabOpensTheCardWithNameNumberYearAndQrCode() {
        logInDemo()
        val main = launch(MainActivity::class.java).get()
        main.findViewById<View>(R.id.fab_member_card).performClick()
        // The card is launched from the intent the FAB actually started, not from a fresh one.
        val card = launch(MemberCardActivity::class.java, shadowOf(main).nextStartedActivity).get()
        waitFor("card") { card.findViewById<View>(R.id.member_card).visibility == View.VISIBLE }

        assertEquals("Nom : Jean Dupont", text(card, R.id.tv_member_name))
        assertEquals("Numéro de membre : 1024", text(card, R.id.tv_member_id))
        assertEquals("CARTE D'ADHÉRENT  2026", text(card, R.id.tv_card_subtitle))
        assertEquals("Exercice : 2026", text(card, R.id.tv_member_exercice))
        assertEquals("À JOUR", text(card, R.id.tv_card_status))
        assertEquals(R.drawable.bg_status_valid, shadowOf(card.findViewById<View>(R.id.tv_card_status).background).createdFromResId)
        // The QR code is turned into a bitmap 200 pixels wide.
        assertEquals(200, (card.findViewById<ImageView>(R.id.iv_qrcode).drawable as BitmapDrawable).bitmap.width)
        assertEquals(View.GONE, card.findViewById<View>(R.id.tv_expiry_warning).visibility)
    }

    @Test
    fun saveButtonInsertsAJpegWithToastAndVibration() {
        val card = card("1024")
        val save = card.findViewById<View>(R.id.btn_save_gallery)
        // The click waits until the button is both shown and fully opaque.
        waitFor("save button") { save.visibility == View.VISIBLE && save.alpha == 1f }
        save.performClick()

        // single() fails if the save inserted zero rows or several.
        val insert = shadowOf(card.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("image/jpeg", insert.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals("Carte sauvegardée dans la galerie !", ShadowToast.getTextOfLatestToast())
        val vibrator: Vibrator = card.getSystemService(VibratorManager::class.java).defaultVibrator
        assertTrue(shadowOf(vibrator).isVibrating)
    }

    @Test
    fun expiredAndNeverPaidCardsWarnAndOfferNoSave() {
        val expired = card("2048")
        assertEquals("STATUT : EXPIRÉE", text(expired, R.id.tv_card_subtitle))
        assertEquals("Exercice : 2023", text(expired, R.id.tv_member_exercice))
        assertEquals(View.VISIBLE, expired.findViewById<View>(R.id.tv_expiry_warning).visibility)
        assertEquals(View.GONE, expired.findViewById<View>(R.id.btn_save_gallery).visibility)
        assertEquals(R.drawable.bg_status_expired, shadowOf(expired.findViewById<View>(R.id.tv_card_status).background).createdFromResId)

        val neverPaid = card("4096")
        assertEquals("Exercice : AUCUN", text(neverPaid, R.id.tv_member_exercice))
        assertEquals(View.GONE, neverPaid.findViewById<View>(R.id.btn_save_gallery).visibility)
    }

    @Test
    fun unknownMemberGivesTheStatusToastAndABadQrShowsTheAlertIcon() {
        val unknown = card("9999")
        assertEquals("Erreur serveur : Statut invalide", ShadowToast.getTextOfLatestToast())
        // The card is INVISIBLE, not GONE, so it keeps its space but shows nothing.
        assertEquals(View.INVISIBLE, unknown.findViewById<View>(R.id.member_card).visibility)

        val response = MemberCardResponse("success", "Jean Dupont", 1024, "2026", true, "À JOUR", "=pas du base64")
        // displayData is private, so it is reached by reflection. Renaming it or changing its
        // parameter type breaks this test only at run time.
        MemberCardActivity::class.java.getDeclaredMethod("displayData", MemberCardResponse::class.java)
            .apply { isAccessible = true }.invoke(unknown, response)
        val qr = unknown.findViewById<ImageView>(R.id.iv_qrcode).drawable
        assertEquals(android.R.drawable.ic_dialog_alert, shadowOf(qr).createdFromResId)
    }
}
