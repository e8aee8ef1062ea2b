/*
 * Registers a user by email in two network steps. The name and email on the form are validated and
 * sent to request a code, and then a dialog collects that code and verifies it together with the
 * same name and email. If verification succeeds and the server returns new credentials, they are
 * saved in preferences before the user is marked as registered. What follows depends on the launch
 * extra: a screen opened for an existing guest returns RESULT_OK to its caller, while a new user
 * either has local outfits synced through a SyncLocalUserDataFragment or goes straight to the
 * splash screen.
 */
package com.zalvenor.myoutfits.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.database.DbManager;
import com.zalvenor.myoutfits.database.dataobjects.OutfitPhoto;
import com.zalvenor.myoutfits.fragments.SyncLocalUserDataFragment;
import com.zalvenor.myoutfits.utilities.InputUtils;
import com.zalvenor.myoutfits.utilities.PrefUtils;
import com.zalvenor.myoutfits.utilities.UiUtils;
import com.zalvenor.myoutfits.volley.RestManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;

import java.util.List;

public class EmailRegistrationActivity extends BaseActivity implements RestManager.ResponseHandlerListener, SyncLocalUserDataFragment.SyncListener {

    public static final int REQUEST_EMAIL_REGISTRATION = 1;
    /**
     * Boolean intent extra; when true, verification ends with setResult(RESULT_OK) and finish
     * instead of the new-user sync or splash path.
     */
    public static final String EXTRA_IS_ALREADY_GUEST_USER = "is_already_guest_user";

    private final String TAG = EmailRegistrationActivity.class.getSimpleName();

    private EditText editTextDisplayName;
    private EditText editTextEmailAddress;
    private Button buttonRegister;
    private ProgressBar pbEmailRegistration;
    /**
     * Read again at every submit and passed a second time with the code in the verify request, so
     * the dialog uses what was submitted last.
     */
    private String displayName;
    private String email;

    private boolean isAlreadyGuestUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_registration);
        // Defaults to false when the intent or the extra is absent, which sends the user down the
        // new-user path.
        isAlreadyGuestUser = (getIntent() != null && getIntent().getBooleanExtra(EXTRA_IS_ALREADY_GUEST_USER, false));
        setToolbar();
        initViews();
        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptToSendForm();
            }
        });
    }

    private void setToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView titleTextView = (TextView) toolbar.findViewById(R.id.titleTextView);
        titleTextView.setText(R.string.title_activity_email_registration);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result;
        switch (id) {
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

    private void initViews() {
        editTextDisplayName = (EditText) findViewById(R.id.editTextDisplayName);
        // The name field accepts input only through the filter from InputUtils; the email field
        // has no filter.
        editTextDisplayName.setFilters(new InputFilter[] { InputUtils.getLetterAndDigitFilter() });
        editTextEmailAddress = (EditText) findViewById(R.id.editTextEmailAddress);
        buttonRegister = (Button) findViewById(R.id.btnRegister);
        pbEmailRegistration = (ProgressBar) findViewById(R.id.pbEmailRegistration);
    }

    public void attemptToSendForm() {
        // Reset errors.
        editTextDisplayName.setError(null);
        editTextEmailAddress.setError(null);
        // The trimmed name is written back before it is read, so a name of only spaces becomes
        // empty and fails the blank check. The user also sees the trimmed value. The email is read
        // as typed.
        editTextDisplayName.setText(editTextDisplayName.getText().toString().trim());

        displayName = editTextDisplayName.getText().toString();
        email = editTextEmailAddress.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // check for blank name
        if (TextUtils.isEmpty(displayName)) {
            editTextDisplayName.setError(getString(R.string.error_cannot_be_blank));
            focusView = editTextDisplayName;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email) || !email.contains("@")) {
            editTextEmailAddress.setError(getString(R.string.error_invalid_email_address));
            focusView = editTextEmailAddress;
            cancel = true;
        }

        if (cancel) {
            // With both fields invalid, focus goes to the email field because its check runs last.
            focusView.requestFocus();
        } else {
            // form is valid, try to register
            // first, hide keyboard
            UiUtils.hideSoftInput(getApplicationContext(), getCurrentFocus());
            pbEmailRegistration.setVisibility(View.VISIBLE);
            buttonRegister.setEnabled(false);
            // Only the email goes into this first request, and its reply comes to this activity's
            // own callbacks. The name is sent later together with the code.
            RestManager.getInstance().registerViaEmail(this, email);
        }
    }

    /**
     * Kept as a field so the click, response and cancel listeners can all reach the dialog; each
     * call to showCodeEnteringPopup replaces it with a new one.
     */
    private Dialog dialogEnterCode;
    private void showCodeEnteringPopup() {
        dialogEnterCode = new Dialog(this);
        dialogEnterCode.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogEnterCode.setContentView(R.layout.dialog_verify_email);
        final EditText editTextCode = (EditText) dialogEnterCode.findViewById(R.id.editTextCode);
        Button btnSend = (Button) dialogEnterCode.findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty code is rejected on the device with a toast, and no request is sent.
                if (editTextCode.getText().length() == 0) {
                    Toast.makeText(EmailRegistrationActivity.this, getString(R.string.message_enter_code), Toast.LENGTH_LONG).show();
                } else {
                    dialogEnterCode.findViewById(R.id.pbSendCode).setVisibility(View.VISIBLE);
                    // A separate anonymous listener is used, so verify replies never reach the
                    // activity's registration callbacks, which would open the dialog again.
                    RestManager.getInstance().verifyEmail(new RestManager.ResponseHandlerListener() {
                        @Override
                        public void onSuccess(JsonElement response) {
                            if (isFinishing()) return;
                            dialogEnterCode.findViewById(R.id.pbSendCode).setVisibility(View.GONE);
                            try {
                                // A reply with verified false only shows the wrong-code toast and
                                // leaves the dialog open, so the user can type the code again.
                                boolean isVerified = response.getAsJsonObject().get("verified").getAsBoolean();
                                if (isVerified) {
                                    // check if 'new_credentials_required' var is true
                                    boolean newCredentialsRequired = response.getAsJsonObject().get("new_credentials_required").getAsBoolean();
                                    if (newCredentialsRequired) {
                                        // get returned userId and password and store them
                                        String userId = response.getAsJsonObject().get("userId").getAsString();
                                        String password = response.getAsJsonObject().get("password").getAsString();
                                        PrefUtils.setUserId(getApplicationContext(), userId);
                                        PrefUtils.setUserPassword(getApplicationContext(), password);
                                    }
                                    // Set in both cases, whether or not new credentials were
                                    // stored just above.
                                    PrefUtils.setDidRegisterUser(getApplicationContext(), true);
                                    Toast.makeText(EmailRegistrationActivity.this, getString(R.string.message_profile_created), Toast.LENGTH_LONG).show();
                                    // Dismiss is called rather than cancel, so the cancel listener
                                    // does not run and the register button stays disabled while
                                    // the screen moves on.
                                    dialogEnterCode.dismiss();

                                    if (isAlreadyGuestUser) {
                                        setResult(Activity.RESULT_OK);
                                        finish();
                                    } else {
                                        onFinishedRegisteringNewUser();
                                    }
                                } else {
                                    Toast.makeText(EmailRegistrationActivity.this, getString(R.string.message_wrong_code), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JsonSyntaxException jse) {
                                Log.e(TAG, "Json parsing failed with following error ->");
                                jse.printStackTrace();
                                Toast.makeText(EmailRegistrationActivity.this, getString(R.string.error_general), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onServerFailure() {
                            if (isFinishing()) return;
                            dialogEnterCode.findViewById(R.id.pbSendCode).setVisibility(View.GONE);
                            Toast.makeText(EmailRegistrationActivity.this, getString(R.string.error_general), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onAuthFailure() {
                            if (isFinishing()) return;
                            dialogEnterCode.findViewById(R.id.pbSendCode).setVisibility(View.GONE);
                            Toast.makeText(EmailRegistrationActivity.this, getString(R.string.error_general), Toast.LENGTH_SHORT).show();
                        }
                    }, email, displayName, editTextCode.getText().toString());

                    // hide keyboard
                    UiUtils.hideSoftInput(getApplicationContext(), dialogEnterCode.getCurrentFocus());
                }
            }
        });
        // Back or a tap outside closes the dialog; Register then asks for a new code.
        dialogEnterCode.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                buttonRegister.setEnabled(true);
            }
        });
        dialogEnterCode.show();
    }

    @Override
    public void onSuccess(JsonElement response) {
        // The register button stays disabled here because the flow continues in the code dialog,
        // until that dialog is cancelled.
        if (isFinishing()) return;
        pbEmailRegistration.setVisibility(View.GONE);
        // show popup to enter the code that was sent to the email
        showCodeEnteringPopup();
    }

    @Override
    public void onServerFailure() {
        if (isFinishing()) return;
        pbEmailRegistration.setVisibility(View.GONE);
        // Unlike onSuccess, both failure paths re-enable the button so the form can be submitted
        // again.
        buttonRegister.setEnabled(true);
        Toast.makeText(this, getString(R.string.error_general), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAuthFailure() {
        if (isFinishing()) return;
        pbEmailRegistration.setVisibility(View.GONE);
        buttonRegister.setEnabled(true);
        Toast.makeText(this, getString(R.string.error_general), Toast.LENGTH_SHORT).show();
    }

    /**
     * Example of the check below: 5 local outfits with a saved app version of 2 start the sync
     * fragment, while no outfits, or any number of outfits with version 3 or higher, open the
     * splash screen directly.
     */
    private void onFinishedRegisteringNewUser() {
        // check if any outfits exist locally
        List<OutfitPhoto> myOutfits = DbManager.getInstance().getOutfitPhotoRepo().getAllOutfitPhotos();
        boolean localOutfitsExist = (!myOutfits.isEmpty());
        // if yes, and the saved app version is below 3, send local data to the server
        if (localOutfitsExist && PrefUtils.getSavedAppVersion(this) < 3) {
            SyncLocalUserDataFragment syncDataDialog = new SyncLocalUserDataFragment();
            // commitAllowingStateLoss lets the transaction go through even if it runs after the
            // activity saved its state, which can happen because this is reached from a network
            // callback. This activity implements SyncListener, and both of its callbacks below end
            // at the splash screen.
            getSupportFragmentManager().beginTransaction().add(syncDataDialog, SyncLocalUserDataFragment.class.getSimpleName()).commitAllowingStateLoss();
        } else {
            // otherwise, open the splash screen
            openSplashScreen();
        }
    }

    private void openSplashScreen() {
        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);
        // Finishing removes registration from the back stack, so back from the splash screen does
        // not return here.
        finish();
    }

    @Override
    public void onDataSyncSuccessful(boolean allPhotosUploadedSuccessfully) {
        // The flag only changes which message is shown; both outcomes continue to the splash
        // screen.
        if (allPhotosUploadedSuccessfully) {
            Toast.makeText(this, getString(R.string.message_local_data_synced_successfully), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.message_partial_local_data_synced_successfully), Toast.LENGTH_LONG).show();
        }
        openSplashScreen();
    }

    @Override
    public void onDataSyncFailure() {
        // Error while trying to sync and upload local data to the server
        Toast.makeText(this, getString(R.string.error_local_data_sync), Toast.LENGTH_LONG).show();

        // A failed sync still moves on to the splash screen; only the message tells the user about
        // the failure.
        openSplashScreen();
    }
}
