/*
 * Runs the first screen, where a new user picks how to register: Facebook login, email signup, or
 * skipping with an anonymous account. Above the buttons, a three-page intro pager advances by
 * itself. Each page change restarts a five-second timer and cross-fades a matching background
 * image. Facebook and anonymous attempts show a shared progress bar and disable all three buttons
 * until a reply re-enables them. A Facebook account that already has a profile is recovered with a
 * code typed into a popup. Every successful path ends in onFinishedRegistration, which either
 * hands old local outfits to a sync fragment or opens the splash screen and finishes this
 * activity.
 */
package com.zalvenor.myoutfits.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.database.DbManager;
import com.zalvenor.myoutfits.database.dataobjects.OutfitPhoto;
import com.zalvenor.myoutfits.fragments.IntroductionFragment;
import com.zalvenor.myoutfits.fragments.SyncLocalUserDataFragment;
import com.zalvenor.myoutfits.global.Analytics;
import com.zalvenor.myoutfits.helpers.FacebookHelper;
import com.zalvenor.myoutfits.utilities.PrefUtils;
import com.zalvenor.myoutfits.utilities.UiUtils;
import com.zalvenor.myoutfits.volley.RestManager;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Passes itself to RestManager for anonymous registration, so the onSuccess, onServerFailure and
 * onAuthFailure methods near the end receive that reply; the sync fragment's result arrives
 * through the SyncListener methods.
 */
public class WelcomeActivity extends BaseActivity implements RestManager.ResponseHandlerListener, SyncLocalUserDataFragment.SyncListener {
	
    private static String TAG = WelcomeActivity.class.getSimpleName();

    //Views
	private ViewPager mPager;
	private ImageView imageViewIntro;
	private Button btnFacebook;
	private Button btnEmail;
	private Button btnSkip;
	/**
	 * One progress bar serves both the Facebook and the anonymous registration; it is hidden again
	 * in every reply handler.
	 */
	private ProgressBar pbAnonymousRegistration;
	
	/**
	 * Drives the adapter's page count and the wraparound in the auto-swipe; getItem and the image
	 * switch handle exactly positions 0 to 2, so changing this needs new cases there too.
	 */
	private static final int NUM_PAGES = 3;
	/**
	 * Cross-fade length in milliseconds for the intro background image.
	 */
	private static final int IMAGE_TRANSITION_TIME = 1000;
	
	//Facebook SDK
	private CallbackManager callbackManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_welcome);
	    setToolbar();
	    pbAnonymousRegistration = (ProgressBar) findViewById(R.id.pbAnonymousRegistration);
	    setupPager();
	    
	    //Facebook configurations
	    callbackManager = CallbackManager.Factory.create();
	    // The listener's three outcomes each end the waiting state differently: success leaves the
	    // buttons disabled because the screen moves on, while failure and an existing profile
	    // re-enable them.
	    FacebookHelper.configureFacebookLogin(getApplicationContext(), callbackManager, new FacebookHelper.FacebookLoginListener() {
			
			@Override
			public void onRegistrationSuccessful() {
				onFinishedRegistration();
			}
			
			@Override
			public void onRegistrationFailed() {
				Toast.makeText(WelcomeActivity.this, getString(R.string.error_general), Toast.LENGTH_SHORT).show();
				pbAnonymousRegistration.setVisibility(View.GONE);
				setButtonState(true);
			}

			@Override
			public void onExistingProfileFound(String facebookId, String email, String firstName, String gender, String location) {
				pbAnonymousRegistration.setVisibility(View.GONE);
				setButtonState(true);
				showCodeEnteringPopup(facebookId, email, firstName, gender, location);
			}
		});
	    
	    btnFacebook = (Button) findViewById(R.id.btnFacebook);
	    btnFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disables every button before the login starts, so a second tap cannot open
				// another login while the first is pending.
				pbAnonymousRegistration.setVisibility(View.VISIBLE);
				setButtonState(false);
				// The login asks for public_profile and email; its result returns through
				// onActivityResult into callbackManager.
				LoginManager.getInstance().logInWithReadPermissions(WelcomeActivity.this, Arrays.asList("public_profile", "email"));
			}
		});
	    
	    btnEmail = (Button) findViewById(R.id.btnEmail);
	    btnEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WelcomeActivity.this, EmailRegistrationActivity.class);
				startActivity(intent);
				// Finishing means Back from the email screen does not return here.
				finish();
			}
		});
	    
	    btnSkip = (Button) findViewById(R.id.btnSkip);
	    
	    btnSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first skip shows a confirmation dialog; once it is accepted the preference
				// is set, so later taps register anonymously at once.
				if(!PrefUtils.getDidPressSkipRegistration(getApplicationContext())) {
					showSkipDialog();
				}
				else {
					pbAnonymousRegistration.setVisibility(View.VISIBLE);
					setButtonState(false);
					RestManager.getInstance().anonymousRegistration(WelcomeActivity.this);
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Analytics.reportScreenView("Welcome Screen");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Stops the auto-swipe only when the screen is really going away; a screen that is only
		// stopped keeps its timer.
		if (isFinishing()) {
			if (timerPagerSwipe != null) {
				timerPagerSwipe.cancel();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A screen destroyed without finishing (rotation, or the system) stops its timer too.
		if (timerPagerSwipe != null) {
			timerPagerSwipe.cancel();
		}
	}
	
	private void setToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// Clears the toolbar's own title because the text is shown in the custom titleTextView
		// instead.
		toolbar.setTitle("");
		TextView titleText = (TextView) toolbar.findViewById(R.id.titleTextView);
		titleText.setText(R.string.title_activity_welcome);
		setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        }
	}
	
	private void setupPager() {
		
		mPager = (ViewPager) findViewById(R.id.pagerIntroduction);
		// FragmentStatePagerAdapter may destroy off-screen page fragments and keep only their
		// saved state, so getItem can be called again for the same position.
		PagerAdapter mPagerAdapter = new IntroductionPagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter); 
		
		imageViewIntro = (ImageView) findViewById(R.id.imageViewIntro);
		// Starts on the first page's image, because onPageSelected does not fire for the initial
		// page.
		imageViewIntro.setImageDrawable(getResources().getDrawable(R.drawable.img_intro_1));
		mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Fires for manual swipes and for the timer's own setCurrentItem, so the next
				// automatic advance is always five seconds after the last change.
				resetPagerSwipeTimer();
				int imageId;
				// Positions 1 and 2 map to the second and third images; 0 and any other value fall
				// back to the first.
				switch (position) {
				case 1:
					imageId = R.drawable.img_intro_2;
					break;
				case 2:
					imageId = R.drawable.img_intro_3;
					break;
				case 0:
				default:
					imageId = R.drawable.img_intro_1;
					break;
				}
				
				final int imageIdToTransitionTo = imageId;
				final Drawable[] drawableArray = new Drawable[2];
				// The first layer is whatever the view shows now and the second is the page's
				// image, so startTransition fades from the old picture to the new one.
				drawableArray[0] = imageViewIntro.getDrawable().getCurrent();
				AsyncTask<Void, Void, TransitionDrawable> asyncTask = new AsyncTask<Void, Void, TransitionDrawable>() {
					@Override
					protected TransitionDrawable doInBackground(Void... params) {
						drawableArray[1] = getResources().getDrawable(imageIdToTransitionTo);
						TransitionDrawable transitionDrawable = new TransitionDrawable(drawableArray);
						transitionDrawable.setCrossFadeEnabled(true);
						return transitionDrawable;
					}
					
					@Override
					public void onPostExecute(TransitionDrawable transitionDrawable) {
						// Each task hands over its own drawable, so a later page change cannot
						// swap it before this one is shown.
						introImageTransitionDrawable = transitionDrawable;
						imageViewIntro.setImageDrawable(introImageTransitionDrawable);
						introImageTransitionDrawable.startTransition(IMAGE_TRANSITION_TIME);
					}
				};
				asyncTask.execute();
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});

		resetPagerSwipeTimer();
		
		CirclePageIndicator circlePageIndicator = (CirclePageIndicator) findViewById(R.id.circlePageIndicator);
		circlePageIndicator.setViewPager(mPager);
	}
	
	/**
	 * Created with the activity on the main thread, so posting to it moves the timer's work back
	 * onto the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Replaced on every reset; the instance built here is cancelled by the first call from
	 * setupPager.
	 */
	private Timer timerPagerSwipe = new Timer();
	private TransitionDrawable introImageTransitionDrawable;
	/**
	 * Cancels the running timer and makes a new one, because a cancelled Timer cannot take new
	 * tasks. The task first runs after 5000 ms and then every 5000 ms.
	 */
	private void resetPagerSwipeTimer() {
		if (handler == null) {
			handler = new Handler();
		}
		if (timerPagerSwipe != null) {
			timerPagerSwipe.cancel();
		}
		timerPagerSwipe = new Timer();
		timerPagerSwipe.schedule(new TimerTask() {
			@Override
			public void run() {
		        // TimerTask runs on the timer's own thread, and the ViewPager may only be changed
		        // on the UI thread, so the page change is posted to the handler.
		        handler.post(new Runnable() {
					@Override
					public void run() {
						int nextPage = mPager.getCurrentItem() + 1;
						// Wraps from the last page to the first: on page 2, nextPage becomes 3,
						// which equals NUM_PAGES, so it turns into 0.
						if (nextPage == NUM_PAGES) {
							nextPage = 0;
						}
						mPager.setCurrentItem(nextPage, true);
					}
				});
			}
		}, 5000, 5000);
	}
	
	private class IntroductionPagerAdapter extends FragmentStatePagerAdapter {
		public IntroductionPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int position) {
			// Stays null only for positions outside 0 to 2, which getCount keeps the pager from
			// asking for.
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = IntroductionFragment.newInstance(getString(R.string.introduction_fragment_page_1_title));
				break;
			case 1:
				fragment = IntroductionFragment.newInstance(getString(R.string.introduction_fragment_page_2_title));
				break;
			case 2:
				fragment = IntroductionFragment.newInstance(getString(R.string.introduction_fragment_page_3_title));
				break;
			default:
				break;
			}
			return fragment;
		}
		@Override
		public int getCount() {
			return NUM_PAGES;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Hands the login result to the Facebook SDK; without this forwarding, the listener given
	    // to configureFacebookLogin would never be called.
	    callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Called when the Facebook account matches an existing profile. The profile fields are sent
	 * together with the code the user types, and the server answers whether that code is valid.
	 */
	private void showCodeEnteringPopup(final String facebookId, final String email, final String firstName, final String gender, final String location) {
		final Dialog dialogEnterCode = new Dialog(this);
		dialogEnterCode.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogEnterCode.setContentView(R.layout.dialog_verify_email);
		TextView textViewEnterCodeTitle = (TextView) dialogEnterCode.findViewById(R.id.textViewEnterCodeTitle);
		textViewEnterCodeTitle.setText(getString(R.string.enter_code_sent_to_facebook_email));
		final EditText editTextCode = (EditText) dialogEnterCode.findViewById(R.id.editTextCode);
		Button btnSend = (Button) dialogEnterCode.findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty code shows a hint and sends nothing, so the dialog stays open.
				if (editTextCode.getText().length() == 0) {
					Toast.makeText(WelcomeActivity.this, getString(R.string.message_enter_code), Toast.LENGTH_LONG).show();
					return;
				}
				// Only the dialog's own progress bar is shown; the screen's buttons were already
				// re-enabled before this popup opened.
				dialogEnterCode.findViewById(R.id.pbSendCode).setVisibility(View.VISIBLE);
				RestManager.getInstance().recoverProfileWithFacebook(new RestManager.ResponseHandlerListener() {
					@Override
					public void onSuccess(JsonElement jsonElement) {
						// Replies that arrive after the activity started finishing skip all UI
						// work.
						if(!isFinishing()) {
							dialogEnterCode.findViewById(R.id.pbSendCode).setVisibility(View.GONE);
							try {
								boolean verified = jsonElement.getAsJsonObject().get("verified").getAsBoolean();
								if (verified) {
									// A missing field is thrown as JsonSyntaxException, so it
									// falls into the same catch and shows the general error.
									if (jsonElement.getAsJsonObject().get("userId") == null) {
										throw new JsonSyntaxException("missing user id");
									}
									String userId = jsonElement.getAsJsonObject().get("userId").getAsString();
									PrefUtils.setUserId(getApplicationContext(), userId);
									if (jsonElement.getAsJsonObject().get("password") == null) {
										throw new JsonSyntaxException("missing password");
									}
									String password = jsonElement.getAsJsonObject().get("password").getAsString();
									PrefUtils.setUserPassword(getApplicationContext(), password);
									// Unlike the anonymous path, this one also marks the user as
									// registered before continuing.
									PrefUtils.setDidRegisterUser(getApplicationContext(), true);
									Toast.makeText(WelcomeActivity.this, getString(R.string.message_profile_created), Toast.LENGTH_LONG).show();
									dialogEnterCode.dismiss();
									onFinishedRegistration();
								}
								else {
									// A wrong code leaves the dialog open, so the user can correct
									// it and press send again.
									Toast.makeText(WelcomeActivity.this, getString(R.string.message_wrong_code), Toast.LENGTH_SHORT).show();
								}
							} catch (JsonSyntaxException e) {
								Log.e(TAG, "Json parsing failed with following error ->");
								e.printStackTrace();
								Toast.makeText(WelcomeActivity.this, getString(R.string.error_general), Toast.LENGTH_SHORT).show();
							}
						}
					}
					@Override
					public void onServerFailure() {
						if (!isFinishing()) {
							dialogEnterCode.findViewById(R.id.pbSendCode).setVisibility(View.GONE);
							Toast.makeText(WelcomeActivity.this, getString(R.string.error_general), Toast.LENGTH_SHORT).show();
						}
					}
					@Override
					public void onAuthFailure() {
						if (!isFinishing()) {
							dialogEnterCode.findViewById(R.id.pbSendCode).setVisibility(View.GONE);
							Toast.makeText(WelcomeActivity.this, getString(R.string.error_general), Toast.LENGTH_SHORT).show();
						}
					}
				}, facebookId, email, firstName, gender, location, editTextCode.getText().toString());
				// Runs right after the request is queued, not when the reply comes, so the
				// keyboard closes while the request is pending.
				UiUtils.hideSoftInput(getApplicationContext(), dialogEnterCode.getCurrentFocus());
			}
		});
		dialogEnterCode.show();
	}
	
	private void showSkipDialog() {
		new AlertDialog.Builder(this)
	    .setTitle(getString(R.string.dialog_skip_registration_title))
	    .setMessage(getString(R.string.dialog_skip_registration_message))
	    .setPositiveButton(getString(R.string.dialog_skip_registration_positive), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
		    	// The flag is saved only on confirmation; cancelling leaves it unset, so the next
		    	// skip shows this dialog again.
		    	PrefUtils.setDidPressSkipRegistration(WelcomeActivity.this, true);
		    	pbAnonymousRegistration.setVisibility(View.VISIBLE);
		    	setButtonState(false);
				RestManager.getInstance().anonymousRegistration(WelcomeActivity.this);
	        }
	     })
	    .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	            // do nothing
	        }
	     })
	    .show();
	}
	
	/**
	 * Switches all three buttons together, so none of them can start a second flow while a
	 * registration is running.
	 */
	private void setButtonState(boolean state) {
		btnFacebook.setEnabled(state);
		btnEmail.setEnabled(state);
		btnSkip.setEnabled(state);
	}
	
	@Override
	public void onSuccess(JsonElement jsonElement) {
		// Anonymous registration reply. It stores the returned id and password, then continues as
		// every successful path does.
		if(!isFinishing()) {
			pbAnonymousRegistration.setVisibility(View.GONE);
			setButtonState(true);
			try {
				// Both values are read before anything is stored, so a parsing failure on the
				// password saves neither.
				String userId = jsonElement.getAsJsonObject().get("userId").getAsString();
				String password = jsonElement.getAsJsonObject().get("password").getAsString();
				PrefUtils.setUserId(getApplicationContext(), userId);
				PrefUtils.setUserPassword(getApplicationContext(), password);
				onFinishedRegistration();
			} catch (JsonSyntaxException e) {
				Log.e(TAG, "Json parsing failed with following error ->");
				e.printStackTrace();
				Toast.makeText(this, getString(R.string.error_general), Toast.LENGTH_SHORT).show();
			}
		}
	}
	@Override
	public void onServerFailure() {
		// Server and auth failures are shown to the user the same way: the progress bar is hidden,
		// the buttons are enabled again, and the general error appears.
		if (!isFinishing()) {
			pbAnonymousRegistration.setVisibility(View.GONE);
			setButtonState(true);
			Toast.makeText(this, getString(R.string.error_general), Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	public void onAuthFailure() {
		if (!isFinishing()) {
			pbAnonymousRegistration.setVisibility(View.GONE);
			setButtonState(true);
			Toast.makeText(this, getString(R.string.error_general), Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Common end of every successful registration. For example, 5 stored outfit photos with a
	 * saved app version of 2 lead to the sync fragment, while a version of 3 or no photos leads
	 * straight to the splash screen.
	 */
	private void onFinishedRegistration() {
		List<OutfitPhoto> myOutfits = DbManager.getInstance().getOutfitPhotoRepo().getAllOutfitPhotos();
		boolean anyOutfits = !myOutfits.isEmpty();
		// Local outfits from app versions before 3 still need to be synced to the account
		if (anyOutfits && PrefUtils.getSavedAppVersion(this) < 3) {
			SyncLocalUserDataFragment syncDataDialog = new SyncLocalUserDataFragment();
			// Added by class-name tag as a headless fragment. commitAllowingStateLoss lets the
			// commit go through even if the reply arrives after the activity's state was saved.
			getSupportFragmentManager().beginTransaction()
					.add(syncDataDialog, SyncLocalUserDataFragment.class.getSimpleName())
					.commitAllowingStateLoss();
		}
		else {
			openSplashScreen();
		}
    }
	
	/**
	 * Finishing here means no registration path can return to this screen with Back.
	 */
	private void openSplashScreen(){
		Intent intent = new Intent(WelcomeActivity.this, SplashActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onDataSyncSuccessful(boolean allPhotosUploadedSuccessfully) {
		if(allPhotosUploadedSuccessfully) {
			Toast.makeText(this, getString(R.string.message_local_data_synced_successfully), Toast.LENGTH_LONG).show();
		}
		else {
			Toast.makeText(this, getString(R.string.message_partial_local_data_synced_successfully), Toast.LENGTH_LONG).show();
		}
		openSplashScreen();
	}
	
	@Override
	public void onDataSyncFailure() {
		Toast.makeText(this, getString(R.string.error_local_data_sync), Toast.LENGTH_LONG).show();
		openSplashScreen();
	}
}
