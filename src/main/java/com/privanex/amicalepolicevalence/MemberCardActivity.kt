package com.privanex.amicalepolicevalence

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.MediaStore
import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ReplacementSpan
import android.text.style.StyleSpan
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class MemberCardActivity : AppCompatActivity() {

    private lateinit var sessionManager: SessionManager
    private lateinit var progressBar: ProgressBar
    private lateinit var cardContainer: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_card)
        sessionManager = SessionManager(this)
        progressBar = findViewById(R.id.pb_loading_card)
        cardContainer = findViewById(R.id.member_card)

        // The card stays hidden until the data is shown. On any error, displayData is not called
        // and only the toast appears.
        cardContainer.visibility = View.INVISIBLE

        loadMemberCardData()
    }

    private fun loadMemberCardData() {
        progressBar.visibility = View.VISIBLE

        lifecycleScope.launch {
            try {
                // A missing or non-numeric member id is sent as 0.
                val memberId = sessionManager.getMemberId()?.toIntOrNull() ?: 0

                // APPEL SIMPLE : On n'envoie que l'ID. Le serveur renvoie le QR code.
                val response = RetrofitClient.apiService.getMemberCard(memberId = memberId)

                // Only the exact status "success" displays the card; any other value takes the
                // error path.
                if (response.status == "success") {
                    displayData(response)
                } else {
                    showError("Erreur serveur : Statut invalide")
                }
            } catch (e: Exception) {
                showError("Impossible de charger la carte : ${e.localizedMessage}")
            } finally {
                // Runs on both success and failure, so the spinner never stays up.
                progressBar.visibility = View.GONE
            }
        }
    }

    private fun displayData(response: MemberCardResponse) {
        // 1. IDENTIFICATION DES COMPOSANTS (Textes et QR Code)
        val tvName = findViewById<TextView>(R.id.tv_member_name)
        val tvId = findViewById<TextView>(R.id.tv_member_id)
        val tvExercice = findViewById<TextView>(R.id.tv_member_exercice)
        val tvStatus = findViewById<TextView>(R.id.tv_card_status)
        val tvCardSubtitle = findViewById<TextView>(R.id.tv_card_subtitle) // TextView du bandeau sous le titre
        val ivQr = findViewById<ImageView>(R.id.iv_qrcode)
        val tvExpiryWarning = findViewById<TextView>(R.id.tv_expiry_warning)

        // 2. PREPARATION DES COULEURS
        // Vert profond du badge
        val colorGreenPolice = Color.parseColor("#1B5E20")
        // Vert pâle pour le texte du badge
        val bgGreenPolice = Color.parseColor("#C8E6C9")
        // Vert bouteille pour le texte du statut
        val colorGreenText = Color.parseColor("#2E7D32")
        // Rouge Engagement
        val colorRed = Color.parseColor("#D32F2F")

        // 3. RENSEIGNEMENT DES INFOS PERSONNELLES (Blanc pour la lisibilité)
        tvName.text = "Nom : ${response.userDisplay}"
        tvName.setTextColor(Color.WHITE)

        tvId.text = "Numéro de membre : ${response.userId}"
        tvId.setTextColor(Color.parseColor("#E0E0E0"))

        tvStatus.text = response.statusText

        // Harmonisation : On utilise le GRIS CLAIR des textes secondaires pour qu'il ne "vole" pas la vedette au blanc de l'identité
        tvExercice.setTextColor(Color.parseColor("#CCCCCC"))

        // 4. BANDEAU SOUS LE TITRE : ON NE COLORE QUE L'ANNÉE OU L'ÉTAT
        if (response.adherentAJour) {
            val year = response.lastYear ?: ""
            val subtitle = "CARTE D'ADHÉRENT  $year"
            val subtitleSpannable = SpannableString(subtitle)
            // For year "2024", the subtitle is "CARTE D'ADHÉRENT  2024", giving yearStart 18 and
            // yearEnd 22.
            val yearStart = subtitle.indexOf(year)
            val yearEnd = yearStart + year.length
            subtitleSpannable.setSpan(RoundedBackgroundSpan(colorGreenPolice, bgGreenPolice), yearStart, yearEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            tvCardSubtitle.text = subtitleSpannable
            tvCardSubtitle.setTextColor(Color.LTGRAY)
            tvExpiryWarning.visibility = View.GONE

        } else {
            val subtitle = "STATUT : EXPIRÉE"
            val subtitleSpannable = SpannableString(subtitle)
            // In "STATUT : EXPIRÉE", the badge covers indices 9 to 16.
            val expiredStart = subtitle.indexOf("EXPIRÉE")
            val expiredEnd = expiredStart + "EXPIRÉE".length
            subtitleSpannable.setSpan(RoundedBackgroundSpan(colorRed, Color.WHITE), expiredStart, expiredEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            tvCardSubtitle.text = subtitleSpannable
            tvCardSubtitle.setTextColor(Color.LTGRAY)
            tvExpiryWarning.visibility = View.VISIBLE
        }

// On vérifie si aucune cotisation n'a été enregistrée
        val isAucune = (response.lastYear == "N/A" || response.lastYear == null)
// On définit le texte à afficher
        val displayYear = if (isAucune) "AUCUN" else response.lastYear
// On construit la phrase
        val fullExercice = "Exercice : $displayYear"
// On initialise le SpannableString avec la phrase complète
        val spannable = SpannableString(fullExercice)
// On vise l'index du texte (AUCUN ou l'année)
        val startIdx = fullExercice.indexOf(displayYear)
        // "Exercice : " is 11 characters, so with AUCUN the span runs from 11 to 16.
        val endIdx = startIdx + displayYear.length
// Fond rouge si aucune cotisation, sinon badge vert
        if (isAucune) {
            spannable.setSpan(RoundedBackgroundSpan(colorRed, Color.WHITE), startIdx, endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else {
            spannable.setSpan(RoundedBackgroundSpan(colorGreenPolice, bgGreenPolice), startIdx, endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
// On applique le résultat
        tvExercice.text = spannable

        // 5. BADGE DE STATUT
        if (response.adherentAJour) {
            // Badge colors depend on adherentAJour, not on the server's statusText wording.
            tvStatus.setBackgroundResource(R.drawable.bg_status_valid)
            tvStatus.setTextColor(colorGreenText)
        } else {
            tvStatus.setBackgroundResource(R.drawable.bg_status_expired)
            tvStatus.setTextColor(Color.WHITE)
        }

        // 6. GESTION DE L'IMAGE (QR CODE)
        try {
            // Base64.DEFAULT accepts line breaks in the payload. Invalid Base64 throws and shows
            // the alert icon. Bytes that are not an image make decodeByteArray return null, which
            // clears the view instead.
            val imageBytes = Base64.decode(response.qrCodeBase64, Base64.DEFAULT)
            val decodedBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            ivQr.setImageBitmap(decodedBitmap)
        } catch (e: Exception) {
            ivQr.setImageResource(android.R.drawable.ic_dialog_alert)
        }

        // 7. ANIMATIONS D'ENTRÉE
        cardContainer.visibility = View.VISIBLE
        cardContainer.alpha = 0f
        cardContainer.animate().alpha(1f).setDuration(500).start()
        // --- GESTION DU BOUTON GALERIE AVEC TIMING DE COHÉSION ---
        val btnSave = findViewById<Button>(R.id.btn_save_gallery)

// Le bouton n'est proposé qu'aux adhérents à jour
        if (response.adherentAJour) {

            // LA CARTE APPARAÎT EN PREMIER
            btnSave.visibility = View.VISIBLE
            // The button stays VISIBLE at alpha 0, so it keeps its layout space while waiting for
            // the card fade to finish.
            btnSave.alpha = 0f

            cardContainer.visibility = View.VISIBLE
            // Alpha is reset to 0 so this 1000 ms fade replaces the 500 ms one above. The button's
            // end action waits on this fade.
            cardContainer.alpha = 0f

            // On lance l'apparition de la carte
            cardContainer.animate()
                .alpha(1f)
                .setDuration(1000)
                .withEndAction {
                    // LE BOUTON APPARAÎT "JUSTE APRÈS"
                    // Une fois que la carte est arrivée à 100%, on enchaîne le bouton
                    btnSave.animate()
                        .alpha(1f)
                        .setDuration(400)
                        .start()
                }
                .start()

            btnSave.setOnClickListener { saveCardToGallery() }

        } else {
            // SI ON NE PAYE PAS : Rien du tout !
            btnSave.visibility = View.GONE

            // La carte apparaît simplement avec un joli fondu
            cardContainer.visibility = View.VISIBLE
            cardContainer.alpha = 0f
            cardContainer.animate()
                .alpha(1f)
                .setDuration(1000)
                .start()
        }
    }

    private fun showError(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    private fun saveCardToGallery() {
        // 1. CAPTURE (on capture le container)
        val cardView = findViewById<View>(R.id.member_card)
        // The capture uses the view's current size, so the card must already be laid out. The
        // button is only reachable after displayData has run.
        val bitmap = Bitmap.createBitmap(cardView.width, cardView.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        cardView.draw(canvas)

        // 2. NOM DU FICHIER
        val filename = "Carte_Amicale_${System.currentTimeMillis()}.jpg"

        // 3. ÉCRITURE DANS LA GALERIE
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            // RELATIVE_PATH exists only from Android Q. On earlier versions, the provider chooses
            // the folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/AmicalePolice")
            }
        }
        // If insert returns null, nothing is written and there is no toast or vibration.
        val imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

        // 4. CONFIRMATION + PETITE VIBRATION
        if (imageUri != null) {
            val outputStream = contentResolver.openOutputStream(imageUri)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream!!)
            outputStream.close()

            Toast.makeText(this, "Carte sauvegardée dans la galerie !", Toast.LENGTH_SHORT).show()

            // --- GESTION DE LA VIBRATION (Moderne & Rétro-compatible) ---
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // VibratorManager is available from API 31; older versions use VIBRATOR_SERVICE.
                val vibratorManager = getSystemService(VibratorManager::class.java)
                vibratorManager.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(VIBRATOR_SERVICE) as Vibrator
            }
            // Une impulsion seule de 50ms à l'intensité par défaut (très discret)
            vibrator.vibrate(
                VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE)
            )
        }
    }

    // Fonction centrale pour un design PRO et CONSTANT
    private fun applyBadgeStyle(fullText: String, badgePart: String, bgColor: Int, targetTextColor: Int): SpannableString {
        // Color, bold and highlight all cover the same range, the first occurrence of badgePart.
        val spannable = SpannableString(fullText)
        val start = fullText.indexOf(badgePart)
        // If badgePart is absent, the text is returned without any span.
        if (start == -1) return spannable // Sécurité si le texte n'est pas trouvé
        val end = start + badgePart.length

        // 1. Couleur du texte (Lisibilité/Contraste)
        spannable.setSpan(ForegroundColorSpan(targetTextColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // 2. Gras (Solidité de l'information)
        spannable.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // 3. Surlignage (Le Tampon)
        spannable.setSpan(BackgroundColorSpan(bgColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        return spannable
    }

// Notre Tampon PRO : Pilule arrondie avec marges internes pour "respirer"
    class RoundedBackgroundSpan(
        private val backgroundColor: Int,
        private val textColor: Int,
        private val cornerRadius: Float = 12f
    ) : ReplacementSpan() {

        /**
         * Width must match the 30 px padding added in draw. For text measuring 40 px this returns
         * 70; a different value makes the pill overlap the next characters or leave a gap.
         */
        override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
            // On ajoute plus de largeur (15px de chaque côté) pour ne pas être coller texte
            return (paint.measureText(text, start, end) + 30).toInt()
        }

        override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
            val width = paint.measureText(text, start, end)

            // On prolonge la fin (+ 30) pour créer le padding interne
            val rect = RectF(x, top.toFloat(), x + width + 30, bottom.toFloat())
            paint.color = backgroundColor
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)

            // This color replaces the TextView's text color for this range only; the LTGRAY set on
            // the subtitle applies to the rest.
            paint.color = textColor
            // On dessine le texte un peu plus loin (x + 15) pour qu'il soit centré dans le tampon
            canvas.drawText(text, start, end, x + 15, y.toFloat(), paint)
        }
    }
}
