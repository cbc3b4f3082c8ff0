/*
 * Shows the activity_resultat layout and nothing more; it reads no intent extras and keeps no
 * state.
 */
package com.privanex.amicalepolicevalence

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class ResultatActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_resultat)
    }

}
