/*
 * Offers a guest user two ways to register: email, through EmailRegistrationActivity, or Facebook
 * login, through FacebookHelper. Both paths end by finishing the hosting activity with RESULT_OK
 * and a "registered" extra set to true. When Facebook reports an existing profile, a dialog asks
 * for a code. The code and the Facebook details go to RestManager.recoverProfileWithFacebook, and
 * a verified reply stores the returned credentials in PrefUtils. While a Facebook login is in
 * progress, both buttons are disabled and a progress bar is shown.
 */
package com.zalvenor.myoutfits.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.activities.EmailRegistrationActivity;
import com.zalvenor.myoutfits.helpers.FacebookHelper;
import com.zalvenor.myoutfits.utilities.PrefUtils;
import com.zalvenor.myoutfits.utilities.UiUtils;
import com.zalvenor.myoutfits.volley.RestManager;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;

import java.util.Arrays;

public class MyProfileUnregisteredFragment extends Fragment {
    private static final String TAG = MyProfileUnregisteredFragment.class.getSimpleName();

    /**
     * The Facebook SDK delivers its login result through this manager, so onActivityResult must
     * pass every result to it. It is created in initViews, which therefore has to run before any
     * result arrives.
     */
    private CallbackManager callbackManager;

    private ProgressBar pbFacebookRegistration;
    private Button btnEmail;
    private Button btnFacebook;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_profile_unregistered, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View rootView) {
        pbFacebookRegistration = (ProgressBar) rootView.findViewById(R.id.pbFacebookRegistration);

        btnEmail = (Button) rootView.findViewById(R.id.btnEmail);
        btnEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), EmailRegistrationActivity.class);
                // Tells the email registration screen that a guest user already exists.
                intent.putExtra(EmailRegistrationActivity.EXTRA_IS_ALREADY_GUEST_USER, true);
                startActivityForResult(intent, EmailRegistrationActivity.REQUEST_EMAIL_REGISTRATION);
            }
        });

        // The manager has to exist before it is handed to FacebookHelper. The application context
        // is used, so the helper does not hold on to the activity.
        callbackManager = CallbackManager.Factory.create();
        FacebookHelper.configureFacebookLogin(getActivity().getApplicationContext(),
                callbackManager,
                new FacebookHelper.FacebookLoginListener() {
                    @Override
                    public void onRegistrationSuccessful() {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            closeAttachedActivityWithRegisteredExtra();
                        }
                    }

                    @Override
                    public void onRegistrationFailed() {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            Toast.makeText(getActivity(),
                                    getString(R.string.error_general),
                                    Toast.LENGTH_SHORT).show();
                            // Undoes the state set when the Facebook button was tapped, so the
                            // user can try either option again.
                            pbFacebookRegistration.setVisibility(View.GONE);
                            setButtonState(true);
                        }
                    }

                    @Override
                    public void onExistingProfileFound(final String facebookId,
                                                       final String email,
                                                       final String name,
                                                       final String gender,
                                                       final String location) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            // The buttons and progress bar are reset before the code dialog opens,
                            // so cancelling the dialog leaves a usable screen.
                            pbFacebookRegistration.setVisibility(View.GONE);
                            setButtonState(true);
                            showCodeEnteringPopup(facebookId, email, name, gender, location);
                        }
                    }
                });
        btnFacebook = (Button) rootView.findViewById(R.id.btnFacebook);
        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress bar is shown and both buttons are disabled until one of the three
                // Facebook callbacks runs.
                pbFacebookRegistration.setVisibility(View.VISIBLE);
                setButtonState(false);
                // Passing the fragment starts the login from the fragment, so its result reaches
                // this fragment's onActivityResult and from there the callback manager. Only the
                // public profile and email read permissions are requested.
                LoginManager.getInstance().logInWithReadPermissions(MyProfileUnregisteredFragment.this,
                                                                   Arrays.asList("public_profile", "email"));
            }
        });
    }

    /**
     * Builds a dialog without a title from the email-verification layout, replacing the heading
     * text with the Facebook-email message. The Facebook details are captured here and sent
     * together with the typed code.
     */
    private void showCodeEnteringPopup(final String facebookId,
                                       final String email,
                                       final String name,
                                       final String gender,
                                       final String location){
        final Dialog dialogEnterCode = new Dialog(getActivity());
        dialogEnterCode.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogEnterCode.setContentView(R.layout.dialog_verify_email);

        ((TextView)dialogEnterCode.findViewById(R.id.textViewEnterCodeTitle)).setText(getString(R.string.enter_code_sent_to_facebook_email));
        final EditText editTextCode = (EditText)dialogEnterCode.findViewById(R.id.editTextCode);
        Button btnSend = (Button)dialogEnterCode.findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty code only shows a toast, and no request is sent.
                if(editTextCode.getText().length() == 0){
                    Toast.makeText(getActivity(), getString(R.string.message_enter_code), Toast.LENGTH_LONG).show();
                } else {
                    // The progress bar inside the dialog is shown now. Each of the three callbacks
                    // hides it again, unless the activity has gone away.
                    dialogEnterCode.findViewById(R.id.pbSendCode).setVisibility(View.VISIBLE);
                    RestManager.getInstance().recoverProfileWithFacebook(new RestManager.ResponseHandlerListener() {
                        @Override
                        public void onSuccess(JsonElement jsonElement) {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                dialogEnterCode.findViewById(R.id.pbSendCode).setVisibility(View.GONE);
                                try {
                                    // When "verified" is true, both "userId" and "password" must
                                    // be present. A missing field throws JsonSyntaxException into
                                    // the catch below, which shows a general error. The user ID is
                                    // saved before the password is checked, so a reply that lacks
                                    // only the password still stores the ID but never sets the
                                    // registered flag.
                                    boolean verified = jsonElement.getAsJsonObject().get("verified").getAsBoolean();
                                    if (verified) {
                                        if(jsonElement.getAsJsonObject().get("userId") == null){
                                            throw new JsonSyntaxException("missing user id");
                                        }
                                        String userId = jsonElement.getAsJsonObject().get("userId").getAsString();
                                        PrefUtils.setUserId(getActivity(), userId);

                                        if(jsonElement.getAsJsonObject().get("password") == null){
                                            throw new JsonSyntaxException("missing password");
                                        }
                                        String password = jsonElement.getAsJsonObject().get("password").getAsString();
                                        PrefUtils.setUserPassword(getActivity(), password);

                                        // The registered flag is set only after both credentials
                                        // have been stored.
                                        PrefUtils.setDidRegisterUser(getActivity(), true);

                                        Toast.makeText(getActivity(),
                                                getString(R.string.message_profile_created),
                                                Toast.LENGTH_LONG).show();

                                        dialogEnterCode.dismiss();
                                        closeAttachedActivityWithRegisteredExtra();
                                    } else {
                                        // On a wrong code, the dialog stays open so the user can
                                        // enter it again.
                                        Toast.makeText(getActivity(),
                                                getString(R.string.message_wrong_code),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JsonSyntaxException e){
                                    Log.e(TAG, "Json parsing failed with following error ->");
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(),
                                            getString(R.string.error_general),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                        @Override
                        public void onServerFailure() {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                dialogEnterCode.findViewById(R.id.pbSendCode).setVisibility(View.GONE);
                                Toast.makeText(getActivity(),
                                        getString(R.string.error_general),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onAuthFailure() {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                dialogEnterCode.findViewById(R.id.pbSendCode).setVisibility(View.GONE);
                                Toast.makeText(getActivity(),
                                        getString(R.string.error_general),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, facebookId, email, name, gender, location, editTextCode.getText().toString());
                    // Hides the keyboard of the focused view once the request has been sent.
                    UiUtils.hideSoftInput(getActivity(), dialogEnterCode.getCurrentFocus());
                }
            }
        });

        dialogEnterCode.show();
    }

    /**
     * Enables or disables both buttons together, so neither registration path can start while a
     * Facebook login is pending.
     */
    private void setButtonState(boolean enable){
        btnFacebook.setEnabled(enable);
        btnEmail.setEnabled(enable);
    }

    /**
     * Calls getActivity() without a null check. The callbacks that call this method check for an
     * attached activity first.
     */
    private void closeAttachedActivityWithRegisteredExtra(){
        Intent resultIntent = new Intent();
        resultIntent.putExtra("registered", true);
        getActivity().setResult(Activity.RESULT_OK, resultIntent);
        getActivity().finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the Facebook callback manager before the email check, so a
        // Facebook login result is not missed.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        // A successful email registration closes the screen in the same way as a Facebook
        // registration.
        if(resultCode == Activity.RESULT_OK && requestCode == EmailRegistrationActivity.REQUEST_EMAIL_REGISTRATION){
            closeAttachedActivityWithRegisteredExtra();
        }
    }
}
