package com.example.carepayparoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DashboardTest extends AppTestBase {
    /** Records what the chart draws: its labels and the colour of each bar. */
    static final class Drawn extends Canvas {
        final List<String> texts = new ArrayList<>(); final List<Integer> bars = new ArrayList<>();
        @Override public void drawText(String text, float x, float y, Paint paint) { texts.add(text); }
        @Override public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) { bars.add(paint.getColor()); }
        @Override public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) { }
    }
    static Drawn draw(PayrollChartView chart) { chart.layout(0, 0, 480, 300); Drawn canvas = new Drawn(); chart.onDraw(canvas); return canvas; }

    @Test public void dashboardShowsTotalsChartAndActivities() throws Exception {
        seedRun("Approved"); readyToPay(); api("POST", "api/providus/disburse", json("payrollRunId", 1, "narration", "November salaries"));
        signIn("admin", ADMIN_PASSWORD);
        MainActivity main = start(MainActivity.class);
        waitForText(main, "Salary balance\n₦49,477,200.00\nPaid amount\n₦522,800.00\nLatest net salary\n₦522,800.00\nActive staff\n2\n");
        waitForText(main, "PAYE income tax\nTax • Active\n₦59,200.00");
        assertTrue(screen(main).contains("Payroll activity\nNovember 2026\n"));
        Drawn chart = draw(all(main, PayrollChartView.class).get(0));
        assertEquals(List.of("N522.8k", "Paid", "N59.2k", "Tax", "N10k", "Deductions", "N108k", "Contributions"), chart.texts);
    }

    @Test public void chartClampsNegativesGreysEmptyBarsAndShortensAmounts() {
        PayrollChartView chart = new PayrollChartView(RuntimeEnvironment.getApplication());
        chart.setValues(1_260_000, 2_500, -40, 800);
        Drawn drawn = draw(chart);
        assertEquals(List.of("N1.3m", "Paid", "N2.5k", "Tax", "N0", "Deductions", "N800", "Contributions"), drawn.texts);
        assertEquals(List.of(Color.rgb(37,99,235), Color.rgb(249,115,22), Color.rgb(203,213,225), Color.rgb(16,185,129)), drawn.bars);
    }

    @Test public void activityRowsDimDisabledOrEmptyItems() throws Exception {
        seedRun("Draft");
        api("POST", "api/pay-components", json("code", "HMO", "name", "Health insurance", "isActive", false));
        signIn("admin", ADMIN_PASSWORD);
        MainActivity main = start(MainActivity.class);
        waitForText(main, "Health insurance\nPayment • Disabled in settings\n₦0.00");
        View tax = (View) find(main, "PAYE income tax").getParent().getParent(), insurance = (View) find(main, "Health insurance").getParent().getParent();
        assertEquals(1f, tax.getAlpha(), 0); assertEquals(.55f, insurance.getAlpha(), 0.001);
        assertEquals(BaseActivity.ORANGE, all(tax, TextView.class).get(0).getCurrentTextColor());
        assertEquals(BaseActivity.BLUE, all(insurance, TextView.class).get(0).getCurrentTextColor());
        insurance.performClick();
        waitForToast("A company administrator must enable and configure this item in payroll settings.");
    }

    @Test public void environmentSwitchConfirmsCancelsAndActivates() throws Exception {
        api("POST", "api/providus/virtual-account/generate", null);
        signIn("admin", ADMIN_PASSWORD);
        MainActivity main = start(MainActivity.class);
        waitForText(main, "TEST • Setup required");
        SwitchCompat mode = all(main, SwitchCompat.class).get(0);
        mode.performClick();
        press(dialog("Switch to LIVE?"), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(mode.isChecked());
        mode.performClick();
        dialog("Switch to LIVE?").cancel(); idle();
        assertFalse(mode.isChecked());
        mode.performClick();
        press(dialog("Switch to LIVE?"), DialogInterface.BUTTON_POSITIVE);
        waitForText(main, "LIVE • Setup required");
        assertTrue(mode.isChecked());
        click(main, "Activate selected environment");
        press(dialog("Activate payment environment?"), DialogInterface.BUTTON_POSITIVE);
        waitForText(main, "LIVE • Ready");
        assertTrue(apiObject("GET", "api/providus/environment", null).getBoolean("canTransfer"));
    }

    @Test public void changePasswordChecksThenSignsOut() throws Exception {
        signIn("admin", ADMIN_PASSWORD);
        MainActivity main = start(MainActivity.class);
        click(main, "Account");
        dialog("Change password").getListView().performItemClick(null, 0, 0); idle();
        AlertDialog change = dialog("signs this device out");
        EditText current = fill(change, "Current password", "wrong-current-password"), next = fill(change, "New password (minimum 12 characters)", "short"), confirm = fill(change, "Confirm new password", "short");
        press(change, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Use at least 12 characters", String.valueOf(next.getError()));
        next.setText("Changed-Password-2027"); press(change, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Passwords do not match", String.valueOf(confirm.getError()));
        confirm.setText("Changed-Password-2027"); press(change, DialogInterface.BUTTON_POSITIVE);
        waitForToast("The current password is incorrect.");
        current.setText(ADMIN_PASSWORD); press(change, DialogInterface.BUTTON_POSITIVE);
        press(dialog("Password changed"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing()); assertEquals("LoginActivity", nextStarted(main));
        assertFalse(new SecureSession(main).isAuthenticated());
        assertTrue(login("admin", "Changed-Password-2027").has("token"));
    }

    @Test public void logOutRemovesTheSession() throws Exception {
        signIn("admin", ADMIN_PASSWORD);
        MainActivity main = start(MainActivity.class);
        click(main, "Account");
        dialog("Log out").getListView().performItemClick(null, 1, 1); idle();
        press(dialog("The encrypted bearer token will be removed"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("LoginActivity", nextStarted(main));
        assertFalse(new SecureSession(main).isAuthenticated());
    }

    @Test public void profileShowsTheCompany() throws Exception {
        signIn("admin", ADMIN_PASSWORD);
        BaseActivity profile = openFromDashboard("Profile");
        assertTrue(profile instanceof CompanyProfileActivity);
        waitForText(profile, "CarePayroll Demo Ltd\nPublic id\nCMP-7Q4K2M\nEmail\npayroll@carepay.example\nPhone\n+2348030000100\nAddress\n12 Marina Road, Lagos Island, Lagos, Nigeria");
    }
}
