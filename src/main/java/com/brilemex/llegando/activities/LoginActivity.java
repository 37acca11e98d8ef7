/*
 * Shows the sign-in form, with the user field filled from the last saved user name. On a click,
 * login checks that both fields hold text, stores them through SessionData.saveCredentials and
 * replaces this screen with the route screen. An "error" extra set to true shows the error message
 * when the screen is opened again.
 */
package com.brilemex.llegando.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brilemex.llegando.R;
import com.brilemex.llegando.util.Style;
import com.brilemex.llegando.util.Util;

/**
 * Start of the program. The driver's credentials are stored in SessionData and the route screen
 * opens; the server checks them when the route is requested, and a rejection comes back here
 * with the "error" extra.
 */
public class LoginActivity extends BaseActivity {

    private EditText user, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Util.log("<LLEGANDO>   ", "LoginActivity");

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView title = toolbar.findViewById(R.id.toolbar_title);
        title.setText(R.string.login_title);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
        }
        Style.toolbar(toolbar, sessionData);

        user = findViewById(R.id.login_user);
        password = findViewById(R.id.login_password);
        // userName is null before the first sign-in, and setText(null) then shows an empty field.
        user.setText(sessionData.userName);

        if (getIntent().getBooleanExtra("error", false)) {
            findViewById(R.id.login_error).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.login_button).setOnClickListener(v -> login());
    }

    private void login() {
        // Only the user name is trimmed. The password is kept exactly as typed, leading and
        // trailing spaces included.
        String userName = user.getText().toString().trim();
        String userPassword = password.getText().toString();
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(userPassword)) {
            Util.showToast(this, getString(R.string.login_empty_fields));
            return;
        }
        // The credentials are saved before the route screen opens, so that screen's server
        // requests can use them.
        sessionData.saveCredentials(userName, userPassword);
        startActivity(new Intent(this, ItineraryActivity.class));
        // finish removes the login screen from the back stack, so Back from the route screen does
        // not come back here.
        finish();
    }
}
