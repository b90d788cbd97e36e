/*
 * Open activity base whose onCreate only calls the AppCompatActivity version, for subclasses to
 * extend.
 */
package com.draratia.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
