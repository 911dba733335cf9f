/*
 * Starts LoginActivity through Robolectric's full lifecycle, prints its screen with the API base
 * URL, and checks the logo resource and the sign-in labels.
 */
package com.example.carepayparoll;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Starts the app from its launcher, LoginActivity, as the host does, and prints what it shows. */
public class LaunchTest extends AppTestBase {
    @Test public void launcherShowsLogoAndSignInForm() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        System.out.println("LoginActivity, against the API at " + AppConfig.API_BASE_URL + ", shows:\n" + screen(login));
        // The logo is reached by position, as the first child of the first child of page, so
        // reordering that layout breaks this lookup.
        ImageView logo = (ImageView) ((ViewGroup) login.page.getChildAt(0)).getChildAt(0);
        assertEquals(R.drawable.app_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        find(login, "Username or email"); find(login, "Password"); find(login, "Sign in securely"); find(login, "Forgot password");
    }
}
