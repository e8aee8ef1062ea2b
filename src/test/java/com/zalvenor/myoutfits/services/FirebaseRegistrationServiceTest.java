/*
 * Calls the token-refresh service directly, then checks the registered-token preference and
 * whether the server holds the token, through SplashActivityTest.isTokenRegistered. The test
 * refreshes once with the user-registered flag unset and once after setting it. It waits on the
 * preference the second time because the upload runs asynchronously.
 */
package com.zalvenor.myoutfits.services;

import com.zalvenor.myoutfits.TestSupport;
import com.zalvenor.myoutfits.global.MyOutfits;
import com.zalvenor.myoutfits.utilities.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.zalvenor.myoutfits.activities.SplashActivityTest.isTokenRegistered;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FirebaseRegistrationServiceTest {

    @Before
    public void setUp() {
        TestSupport.setUpApp();
    }

    @After
    public void tearDown() {
        TestSupport.idleUntilRequestsFinish();
    }

    /**
     * A refreshed token clears the registered-token flag; it is sent to the server only
     * when the user is registered.
     */
    @Test
    public void refreshedTokenIsSentOnlyForRegisteredUser() {
        TestSupport.signUpAnonymously();
        // Set to true beforehand, so the assertion below shows that the refresh itself cleared it.
        PrefUtils.setDidRegisterFirebaseToken(MyOutfits.getContext(), true);
        FirebaseRegistrationService service = Robolectric.buildService(FirebaseRegistrationService.class).create().get();

        service.onTokenRefresh();
        // Waits for pending requests so the negative server check isn't made before a possible
        // upload lands.
        TestSupport.idleUntilRequestsFinish();
        assertFalse(isTokenRegistered());
        assertFalse(PrefUtils.getDidRegisterFirebaseToken(MyOutfits.getContext()));

        // A refresh uploads the token only once this flag is set.
        PrefUtils.setDidRegisterUser(MyOutfits.getContext(), true);
        service.onTokenRefresh();
        // Waits until the flag turns true again, then confirms the server side.
        TestSupport.idleUntil(() -> PrefUtils.getDidRegisterFirebaseToken(MyOutfits.getContext()));
        assertTrue(isTokenRegistered());
    }
}
