/*
 * Signs a user in, handles password recovery, stores the resulting session and opens MainActivity.
 * Sign-in posts the credentials. If the server answers with requires2FA, an OTP dialog posts the
 * temporary session token and the code, and then the same completeLogin runs. The forgot-password
 * dialog either requests a reset code or, through its neutral button, goes straight to the reset
 * form. That form posts the code and the new password, then returns the user to the sign-in fields
 * with the username filled in. A session that is already authenticated skips all of this and opens
 * the dashboard at once.
 */
package com.example.carepayparoll;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;

public final class LoginActivity extends BaseActivity {
    /**
     * Kept as members so the reset flow can clear and refill them after a password change.
     */
    private EditText username;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An existing session goes straight to the dashboard and returns before any views are
        // built, because openDashboard finishes this activity.
        if (session.isAuthenticated()) { openDashboard(); return; }
        createPage("CarePayroll", "Secure company payroll administration");
        LinearLayout card = card();
        card.setPadding(dp(22), dp(24), dp(22), dp(22));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.app_logo);
        logo.setAdjustViewBounds(true);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams logoSize = new LinearLayout.LayoutParams(dp(82), dp(82));
        logoSize.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        logoSize.topMargin = dp(8); logoSize.bottomMargin = dp(12);
        card.addView(logo, logoSize);
        TextView title = text("Welcome back", 22, true); title.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        card.addView(title);
        TextView helper = text("Use your company account to continue", 13, false); helper.setTextColor(MUTED);
        helper.setGravity(android.view.Gravity.CENTER_HORIZONTAL); card.addView(helper, margins(-1, -2, 0, 4, 0, 12));
        username = field("Username or email");
        password = field("Password"); password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        card.addView(username); card.addView(password);
        Button login = primaryButton("Sign in securely");
        login.setOnClickListener(v -> login());
        card.addView(login);
        Button forgot = button("Forgot password");
        forgot.setOnClickListener(v -> showForgotPassword());
        card.addView(forgot);
        page.addView(card);
    }

    private void login() {
        // Both fields are read before the emptiness check, so each one goes through required even
        // when the first is empty.
        String user = required(username, "Username");
        String pass = required(password, "Password");
        if (user.isEmpty() || pass.isEmpty()) return;
        loading(true);
        JSONObject body = new JSONObject();
        try { body.put("username", user).put("password", pass); } catch (Exception ignored) { }
        api.post("api/auth/login", body, new ApiClient.Callback() {
            @Override public void onSuccess(Object data, int code) {
                // A body that is not a JSON object becomes an empty object. That falls through to
                // completeLogin, which shows its missing-token message.
                loading(false); JSONObject response = data instanceof JSONObject ? (JSONObject) data : new JSONObject();
                // The typed user is passed into both branches as the fallback username for when
                // the server omits one.
                if (response.optBoolean("requires2FA")) requestOtp(response.optString("tempSessionToken"), user);
                else completeLogin(response, user);
            }
            @Override public void onError(String error, int code) { loading(false); message(error); }
        });
    }

    private void requestOtp(String tempToken, String user) {
        // The input allows numbers only. The code's length is not checked here and is left to the
        // server.
        EditText otp = field("6-digit verification code"); otp.setInputType(InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(this).setTitle("Two-factor verification")
            .setMessage("Enter the code sent to your registered email.").setView(otp)
            .setNegativeButton("Cancel", null).setPositiveButton("Verify", (d,w) -> {
                JSONObject body = new JSONObject();
                try { body.put("tempSessionToken", tempToken).put("code", otp.getText().toString().trim()); } catch (Exception ignored) { }
                loading(true);
                api.post("api/auth/2fa/verify", body, new ApiClient.Callback() {
                    @Override public void onSuccess(Object data, int code) {
                        loading(false); completeLogin(data instanceof JSONObject ? (JSONObject) data : new JSONObject(), user);
                    }
                    @Override public void onError(String error, int code) { loading(false); message(error); }
                });
            }).show();
    }

    private void showForgotPassword() {
        EditText account = field("Username or registered email");
        // The buttons are created with null listeners and wired up in the show listener, so a
        // blank identity keeps the dialog open instead of closing it.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Reset password")
            .setMessage("CarePayroll will send the same 6-digit reset code to the registered email and company SMS contact.")
            .setView(account).setNegativeButton("Cancel", null).setNeutralButton("I have a code", null)
            .setPositiveButton("Send code", null).create();
        dialog.setOnShowListener(d -> {
            // The neutral path makes no network call. It moves straight to the reset form for
            // users who already hold a code, such as an onboarding activation code.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
                String identity = required(account, "Username or email");
                if (identity.isEmpty()) return;
                dialog.dismiss();
                showResetPassword(identity, "Enter the one-time activation code from your onboarding email or SMS.");
            });
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String identity = required(account, "Username or email"); if (identity.isEmpty()) return;
                JSONObject body = new JSONObject(); try { body.put("usernameOrEmail", identity); } catch (Exception ignored) { }
                loading(true);
                api.post("api/auth/forgot-password", body, new ApiClient.Callback() {
                    @Override public void onSuccess(Object data, int code) {
                        loading(false); dialog.dismiss();
                        JSONObject response = data instanceof JSONObject ? (JSONObject) data : new JSONObject();
                        // The server may return the account's username. The reset request then
                        // uses it, and falls back to what was typed when the server omits it.
                        String username = response.optString("username", identity);
                        // The fallback text does not reveal whether the account exists.
                        String notice = response.optString("message", "If the account exists, the reset code was sent by email and SMS.");
                        showResetPassword(username, notice);
                    }
                    @Override public void onError(String error, int code) { loading(false); message(error); }
                });
            });
        });
        dialog.show();
    }

    /**
     * identity is sent as usernameOrEmail and is later copied into the sign-in username field.
     * notice becomes the dialog's message.
     */
    private void showResetPassword(String identity, String notice) {
        LinearLayout reset = new LinearLayout(this); reset.setOrientation(LinearLayout.VERTICAL); reset.setPadding(dp(20), dp(4), dp(20), 0);
        EditText code = field("6-digit reset code"); code.setInputType(InputType.TYPE_CLASS_NUMBER);
        EditText newPassword = field("New password (minimum 12 characters)"); newPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText confirm = field("Confirm new password"); confirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        reset.addView(code); reset.addView(newPassword); reset.addView(confirm);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Enter reset code").setMessage(notice)
            .setView(reset).setNegativeButton("Cancel", null).setPositiveButton("Reset password", null).create();
        // Uses the same show-listener pattern, so a failed check keeps the form open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String resetCode = required(code, "Reset code"); String password = required(newPassword, "New password");
            String confirmation = required(confirm, "Password confirmation");
            if (resetCode.isEmpty()||password.isEmpty()||confirmation.isEmpty()) return;
            // The checks stop at the first failure. A five-digit code such as 12345 fails here,
            // and an 11-character password fails the next rule. Only a 6-digit code with a
            // password of at least 12 characters reaches the match check.
            if (resetCode.length()!=6) { code.setError("Enter the 6-digit code"); return; }
            if (password.length()<12) { newPassword.setError("Use at least 12 characters"); return; }
            if (!password.equals(confirmation)) { confirm.setError("Passwords do not match"); return; }
            JSONObject body = new JSONObject(); try { body.put("usernameOrEmail", identity).put("resetCode", resetCode).put("newPassword", password); } catch (Exception ignored) { }
            loading(true);
            api.post("api/auth/reset-password", body, new ApiClient.Callback() {
                // Inside this callback, code is the int status, which shadows the reset-code
                // field.
                @Override public void onSuccess(Object data, int code) {
                    loading(false); dialog.dismiss(); JSONObject response = data instanceof JSONObject?(JSONObject)data:new JSONObject();
                    message(response.optString("message", "Password reset. Sign in with the new password."));
                    // LoginActivity.this is needed because the local String password shadows the
                    // field. The old password is cleared and the identity prefilled so the user
                    // can sign in with the new one.
                    LoginActivity.this.password.setText(""); LoginActivity.this.username.setText(identity); LoginActivity.this.username.requestFocus();
                }
                @Override public void onError(String error, int code) { loading(false); message(error); }
            });
        }));
        dialog.show();
    }

    private void completeLogin(JSONObject response, String typedUsername) {
        // An empty or missing token means no session is stored. The server's message, or a
        // default, is shown instead.
        String token = response.optString("token", "");
        if (!token.isEmpty()) {
            // session.save can throw. The error is then shown, and the user stays on this screen
            // without navigating.
            try {
                // username, role and companyPublicId fall back to the typed name and empty strings
                // when the server omits them.
                session.save(token, response.optString("username", typedUsername), response.optString("role", ""), response.optString("companyPublicId", ""));
                openDashboard();
            } catch (Exception exception) { message("Unable to protect the login session: " + exception.getMessage()); }
        } else message(response.optString("message", "The server did not return a bearer token."));
    }

    /**
     * finish removes this activity, so Back from the dashboard does not return to the sign-in
     * form.
     */
    private void openDashboard() { startActivity(new Intent(this, MainActivity.class)); finish(); }
}
