/*
 * Shows the start screen; tapping its button opens PermissionActivity and finishes this one, so
 * pressing back does not return here.
 */
package com.draratia.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.draratia.databinding.ActivityGetStartBinding

class GetStartActivity : AppCompatActivity() {

    /**
     * The binding exists only from onCreate until onDestroy; reading binding outside that window
     * throws because of the !! in the getter.
     */
    private var _binding: ActivityGetStartBinding? = null
    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        _binding = ActivityGetStartBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)

        setContentView(binding.root)

        bindClickListener(binding)
    }

    /*
     * Bind onClick listeners
     */
    private fun bindClickListener(binding: ActivityGetStartBinding) {
        binding.getStart.setOnClickListener {
            startActivity(Intent(this, PermissionActivity::class.java))
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }
}
