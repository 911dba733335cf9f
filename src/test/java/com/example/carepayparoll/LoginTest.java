/*
 * Drives LoginActivity against the test API through field checks, wrong and right passwords,
 * two-factor sign-in, password reset, a missing key store and a restored session. Each test types
 * and taps by visible label, then waits for a toast, dialog or finishing activity before
 * asserting. Success is judged by the next activity started and by a new SecureSession on the same
 * context. Verification and reset codes come from printedCode() rather than being typed by hand.
 */
package com.example.carepayparoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LoginTest extends AppTestBase {
    @Test public void signInFlagsEmptyFieldsShowsServerErrorThenOpensDashboard() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        click(login, "Sign in securely");
        // String.valueOf turns a missing error into the text null, so an unset error fails as a
        // plain mismatch instead of a NullPointerException.
        assertEquals("Username is required", String.valueOf(((EditText) find(login, "Username or email")).getError()));
        assertEquals("Password is required", String.valueOf(((EditText) find(login, "Password")).getError()));
        fill(login, "Username or email", "admin"); fill(login, "Password", "not-the-password");
        click(login, "Sign in securely");
        // A wrong password must only raise a toast; the activity stays open, so the same form is
        // reused on the next line.
        waitForToast("Invalid username or password.");
        fill(login, "Password", ADMIN_PASSWORD); click(login, "Sign in securely");
        // The assertions below run only after LoginActivity has finished itself, which is this
        // test's sign that sign-in went through.
        waitFor("the dashboard", login::isFinishing);
        assertEquals("MainActivity", nextStarted(login));
        SecureSession session = new SecureSession(login);
        assertEquals("admin", session.username()); assertEquals("PayrollAdmin", session.role());
        // The preferences dump must not contain the token that SecureSession hands back, so the
        // value kept on disk has to differ from the clear token.
        assertFalse("the token is stored encrypted", login.getSharedPreferences("carepayroll_session", 0).getAll().toString().contains(session.token()));
    }

    @Test public void signInStopsWhenTheSessionCannotBeProtected() throws Exception {
        // With the provider gone the session cannot be protected; sign-in must stop with a toast,
        // keep the activity open and leave nothing authenticated.
        java.security.Security.removeProvider("AndroidKeyStore");
        LoginActivity login = start(LoginActivity.class);
        fill(login, "Username or email", "admin"); fill(login, "Password", ADMIN_PASSWORD); click(login, "Sign in securely");
        waitForToast("Unable to protect the login session: ");
        assertFalse(login.isFinishing()); assertFalse(new SecureSession(login).isAuthenticated());
    }

    @Test public void twoFactorSignInVerifiesTheSentCode() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        fill(login, "Username or email", "approver"); fill(login, "Password", APPROVER_PASSWORD); click(login, "Sign in securely");
        // Unlike admin, the approver account is expected to get a verification dialog before any
        // activity starts.
        AlertDialog otp = dialog("Two-factor verification");
        fill(otp, "6-digit verification code", printedCode()); press(otp, DialogInterface.BUTTON_POSITIVE);
        waitFor("the dashboard", login::isFinishing);
        assertEquals("MainActivity", nextStarted(login));
        assertEquals("FinanceApprover", new SecureSession(login).role());
    }

    @Test public void forgotPasswordSendsCodeAndResetsIt() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        click(login, "Forgot password");
        AlertDialog forgot = dialog("Reset password");
        fill(forgot, "Username or registered email", "admin@carepay.example"); press(forgot, DialogInterface.BUTTON_POSITIVE);
        AlertDialog reset = dialog("the reset code was sent");
        fill(reset, "6-digit reset code", printedCode());
        fill(reset, "New password (minimum 12 characters)", "Fresh-Password-2027"); fill(reset, "Confirm new password", "Fresh-Password-2027");
        press(reset, DialogInterface.BUTTON_POSITIVE);
        waitForToast("Password reset. Sign in with the new password.");
        // The reset was requested by email, yet the field is expected to hold the account's
        // username afterwards.
        assertEquals("admin", ((EditText) find(login, "Username or email")).getText().toString());
        assertTrue(login("admin", "Fresh-Password-2027").has("token"));
        assertFalse(login("admin", ADMIN_PASSWORD).has("token"));
    }

    @Test public void resetFormChecksCodeLengthAndConfirmation() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        click(login, "Forgot password");
        AlertDialog forgot = dialog("Reset password");
        press(forgot, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Username or email is required", String.valueOf(((EditText) find(forgot, "Username or registered email")).getError()));
        fill(forgot, "Username or registered email", "admin"); press(forgot, DialogInterface.BUTTON_NEUTRAL);
        AlertDialog reset = dialog("one-time activation code");
        // Every value starts invalid and each press below fixes one field, which shows the checks
        // run code length, then password length, then confirmation.
        EditText code = fill(reset, "6-digit reset code", "12345"), password = fill(reset, "New password (minimum 12 characters)", "short"), confirm = fill(reset, "Confirm new password", "other");
        press(reset, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Enter the 6-digit code", String.valueOf(code.getError()));
        code.setText("123456"); press(reset, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Use at least 12 characters", String.valueOf(password.getError()));
        password.setText("Long-enough-password"); press(reset, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Passwords do not match", String.valueOf(confirm.getError()));
        // With all three fields valid, the made-up code reaches the server, which rejects it, and
        // the dialog must stay open for another try.
        confirm.setText("Long-enough-password"); press(reset, DialogInterface.BUTTON_POSITIVE);
        waitForToast("Invalid or expired reset code.");
        assertTrue("the dialog stays open", reset.isShowing());
    }

    @Test public void savedSessionOpensDashboardAndA401SignsOut() throws Exception {
        signIn("admin", ADMIN_PASSWORD); seedStaff();
        LoginActivity login = start(LoginActivity.class);
        // A stored session makes LoginActivity finish at once and start MainActivity without the
        // form being used.
        assertTrue(login.isFinishing()); assertEquals("MainActivity", nextStarted(login));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        waitForText(main, "Active staff\n2\n");
        api("POST", "api/auth/change-password", json("currentPassword", ADMIN_PASSWORD, "newPassword", "Changed-Elsewhere-2027"));
        // After the password change elsewhere, pausing and resuming makes MainActivity load again,
        // and that refusal must sign the user out to LoginActivity.
        controller.pause().resume();
        waitFor("sign-out", main::isFinishing);
        assertEquals("LoginActivity", nextStarted(main));
        assertFalse(new SecureSession(main).isAuthenticated());
    }
}
