/*
 * Shows eleven checkboxes whose states live in the "user_settings" preferences under the keys
 * button_0 to button_10, by list position. It also opens NotificationSettingsActivity. Changes
 * take effect only on save, which writes all eleven states, returns RESULT_OK and closes the
 * screen. The back button closes the screen without writing anything.
 */
package com.example.decjvers

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    private lateinit var backButton: ImageButton  // Declare backButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val openNotificationSettingsButton: Button = findViewById(R.id.openNotificationSettingsButton)

        // Open NotificationSettingsActivity when the button is clicked
        openNotificationSettingsButton.setOnClickListener {
            val intent = Intent(this, NotificationSettingsActivity::class.java)
            startActivity(intent)
        }

        // Access the checkboxes
        val checkBoxes: List<CheckBox> = listOf(
            findViewById(R.id.checkbox1),
            findViewById(R.id.checkbox2),
            findViewById(R.id.checkbox3),
            findViewById(R.id.checkbox4),
            findViewById(R.id.checkbox5),
            findViewById(R.id.checkbox6),
            findViewById(R.id.checkbox7),
            findViewById(R.id.checkbox8),
            findViewById(R.id.checkbox9),
            findViewById(R.id.checkbox10),
            findViewById(R.id.checkbox11)
        )

        backButton = findViewById(R.id.backButton)  // Initialize backButton

        // Keys follow each checkbox's index in the list, so reordering the list moves stored
        // states to other checkboxes. A key never saved reads as checked.
        val sharedPreferences = getSharedPreferences("user_settings", MODE_PRIVATE)
        // One editor serves every save click. Each save puts all eleven values before apply, so no
        // box keeps an older value.
        val editor = sharedPreferences.edit()

        // Opgeslagen checkbox states laden
        checkBoxes.forEachIndexed { index, checkBox ->
            checkBox.isChecked = sharedPreferences.getBoolean("button_$index", true) // Default is true
        }

        findViewById<Button>(R.id.saveButton).setOnClickListener {
            checkBoxes.forEachIndexed { index, checkBox ->
                editor.putBoolean("button_$index", checkBox.isChecked)
            }
            editor.apply()
            // finish without setResult reports RESULT_CANCELED, so the caller can tell a save from
            // a back press.
            setResult(RESULT_OK)  // Send the result back to the caller
            finish() // Finish SettingsActivity
        }

        backButton.setOnClickListener {
            finish() // Finish SettingsActivity
        }
    }
}
