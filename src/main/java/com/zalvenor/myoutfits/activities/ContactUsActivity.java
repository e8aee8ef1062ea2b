/*
 * Shows a contact form whose subject, email and message are checked on the device and, when all
 * three pass, sent through the shared RestManager with this activity as the response listener. A
 * send hides the keyboard, shows a progress bar and disables the send button. On success the
 * screen shows a toast and closes. Either kind of failure shows a general error and re-enables the
 * button so the user can retry. Each callback returns early once the activity is finishing, so no
 * views are updated after it closes.
 */
package com.zalvenor.myoutfits.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.global.Analytics;
import com.zalvenor.myoutfits.utilities.UiUtils;
import com.zalvenor.myoutfits.volley.RestManager;
import com.google.gson.JsonElement;

public class ContactUsActivity extends BaseActivity implements RestManager.ResponseHandlerListener {

    /**
     * Disabled while a send is in flight so a second tap cannot start a duplicate request; only
     * the two failure callbacks turn it back on.
     */
    private Button buttonSend;
    private EditText editTextSubject;
    private EditText editTextEmail;
    private EditText editTextMessageBody;
    private ProgressBar pbSendingEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        setToolbar();
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only on creation, so returning to this screen from another one
        // reports the view again.
        Analytics.reportScreenView("ContactUs");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result;
        switch (id) {
            // The toolbar's up arrow just closes this screen rather than navigating to a parent
            // activity.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void setToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The built-in title is blanked so only the custom titleTextView inside the toolbar layout
        // shows the heading.
        toolbar.setTitle("");
        TextView titleTextView = (TextView) toolbar.findViewById(R.id.titleTextView);
        titleTextView.setText(R.string.title_activity_contact_us);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    private void initViews() {
        editTextSubject = (EditText) findViewById(R.id.editTextSubject);
        editTextEmail = (EditText) findViewById(R.id.editTextEmail);
        editTextMessageBody = (EditText) findViewById(R.id.editTextMessageBody);
        pbSendingEmail = (ProgressBar) findViewById(R.id.progressBarSendMail);
        buttonSend = (Button) findViewById(R.id.btnSendMail);
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptToSendForm();
            }
        });
    }

    /**
     * All three checks run before deciding, so every invalid field shows its error at once instead
     * of stopping at the first one.
     */
    public void attemptToSendForm() {
        // Reset errors.
        editTextSubject.setError(null);
        editTextEmail.setError(null);
        editTextMessageBody.setError(null);

        // Store values at the time of the send attempt.
        String subject = editTextSubject.getText().toString();
        String email = editTextEmail.getText().toString();
        String messageBody = editTextMessageBody.getText().toString();

        boolean cancel = false;
        // Each failing check overwrites focusView, so focus lands on the last invalid field in
        // form order; for example, a blank subject plus a bad email focuses the email field.
        View focusView = null;

        // check for blank subject
        if (TextUtils.isEmpty(subject)) {
            editTextSubject.setError(getString(R.string.error_cannot_be_blank));
            focusView = editTextSubject;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email) || !email.contains("@")) {
            editTextEmail.setError(getString(R.string.error_invalid_email_address));
            focusView = editTextEmail;
            cancel = true;
        }

        if (TextUtils.isEmpty(messageBody)) {
            editTextMessageBody.setError(getString(R.string.error_cannot_be_blank));
            focusView = editTextMessageBody;
            cancel = true;
        }

        if (cancel) {
            // Not null here, because every branch that sets cancel also sets focusView.
            focusView.requestFocus();
        } else {
            // form is valid, try to send it
            // first, hide keyboard
            UiUtils.hideSoftInput(getApplicationContext(), getCurrentFocus());

            pbSendingEmail.setVisibility(View.VISIBLE);
            buttonSend.setEnabled(false);
            // The activity itself is the listener, so the reply arrives in onSuccess,
            // onServerFailure or onAuthFailure below.
            RestManager.getInstance().sendEmail(this, email, subject, messageBody);
        }
    }

    @Override
    public void onSuccess(JsonElement response) {

        if (isFinishing()) return;

        pbSendingEmail.setVisibility(View.GONE);
        Toast.makeText(ContactUsActivity.this, getString(R.string.email_sent_message), Toast.LENGTH_LONG).show();
        // The button is left disabled because the screen closes right after the toast.
        finish();
    }

    @Override
    public void onServerFailure() {
        if (isFinishing()) return;

        pbSendingEmail.setVisibility(View.GONE);
        Toast.makeText(ContactUsActivity.this, getString(R.string.error_general), Toast.LENGTH_LONG).show();
        // The typed values stay in the fields, so the user can retry without retyping.
        buttonSend.setEnabled(true);
    }

    @Override
    public void onAuthFailure() {
        if (isFinishing()) return;

        pbSendingEmail.setVisibility(View.GONE);
        Toast.makeText(ContactUsActivity.this, getString(R.string.error_general), Toast.LENGTH_LONG).show();
        buttonSend.setEnabled(true);
    }

}
