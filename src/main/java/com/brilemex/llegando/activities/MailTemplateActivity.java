/*
 * Lets the user write a subject and a message for the address in the "email" extra. send hands
 * them to a mail app through an ACTION_SENDTO mailto: Intent and then closes the screen. This
 * screen only composes the mail; the app that handles the Intent does the sending.
 */
package com.brilemex.llegando.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brilemex.llegando.R;
import com.brilemex.llegando.util.Style;
import com.brilemex.llegando.util.Util;

/**
 * Message to a stop's contact. The subject and text written here go to the phone's mail app,
 * addressed to the "email" extra.
 */
public class MailTemplateActivity extends BaseActivity {

    private String email;
    private EditText subject, message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_template);
        email = getIntent().getStringExtra("email");

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView title = toolbar.findViewById(R.id.toolbar_title);
        title.setText(R.string.mail_title);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
        }
        Style.toolbar(toolbar, sessionData);
        View back = toolbar.findViewById(R.id.toolbar_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(v -> onBackPressed());

        ((TextView) findViewById(R.id.mail_to)).setText(email);
        subject = findViewById(R.id.mail_subject);
        message = findViewById(R.id.mail_message);
        findViewById(R.id.mail_send).setOnClickListener(v -> send());
    }

    private void send() {
        // With ACTION_SENDTO the recipient is carried in the mailto: URI, so no EXTRA_EMAIL is
        // set.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject.getText().toString());
        intent.putExtra(Intent.EXTRA_TEXT, message.getText().toString());
        // resolveActivity returns null when no app handles mailto:, and startActivity would then
        // throw, so a toast is shown instead.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Util.showToast(this, getString(R.string.mail_no_app));
        }
        // The screen closes whether or not a mail app was started.
        finish();
    }
}
