/*
 * Shows a contact screen with a header image and two icons, loaded with Glide and scaled with
 * fitCenter. The Google icon opens a chooser of apps that handle a mailto address, and the
 * Instagram icon opens a web page with ACTION_VIEW.
 */
package com.pellelix.islamic.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.pellelix.islamic.R
import com.pellelix.islamic.utils.StringUtils
import es.dmoral.toasty.Toasty

/**
 * This Activity Responsible in Contact Application
 */

class ContactUsActivity : BaseActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_us)
        initViews()
        handelListener()
    }

    /**
     * initialize Views
     * */

    private fun initViews() {
        Glide.with(this)
            .load(R.drawable.splash_text)
            .fitCenter()
            .into(findViewById<ImageView>(R.id.backIV1))
        Glide.with(this)
            .load(R.drawable.ic_google)
            .fitCenter()
            .into(findViewById<ImageView>(R.id.googleIV))
        Glide.with(this)
            .load(R.drawable.ic_instgram)
            .fitCenter()
            .into(findViewById<ImageView>(R.id.instIV))
        // The label text is looked up by key through StringUtils, as the other screens do.
        val contactTV = findViewById<TextView>(R.id.contactUsTV)
        contactTV.text = StringUtils.getString(this, "contact_us")
    }


    /**
     * Google icon opens an e-mail chooser,
     * Instagram icon opens the Instagram page
     */

    override fun onClick(view: View) {
        // Clicks on any view other than the two icons are ignored.
        when (view.id) {
            R.id.googleIV -> {
                val emailIntent = Intent(Intent.ACTION_SENDTO)
                emailIntent.data = Uri.parse("mailto:support@mail.example") // only email apps should handle this
                // The subject and body are empty, so the mail app opens with only the recipient
                // filled in.
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "")
                emailIntent.putExtra(Intent.EXTRA_TEXT, "")
                // If starting the chooser throws ActivityNotFoundException, it is caught and a
                // short error toast is shown instead.
                try {
                    startActivity(Intent.createChooser(emailIntent, "Send email using..."))
                } catch (ex: ActivityNotFoundException) {
                    Toasty.error(this, "No email clients installed.").show()
                }
            }
            R.id.instIV -> {
                val uris = Uri.parse("https://www.instagram.com/sample_account/")
                val intents = Intent(Intent.ACTION_VIEW, uris)
                startActivity(intents)
            }
        }
    }

}
