/*
 * Exercises the payroll screen opened from the dashboard: the Providus wallet, payroll periods,
 * previewing and saving runs, approval and rejection, payment, schedules, transfer requery and run
 * reports. Tests seed data through the API where needed, sign in, drive the screen by its labels,
 * then check both the rendered text and what the API returns. After API changes made while a
 * screen is open, the tests press Refresh before expecting to see them.
 */
package com.example.carepayparoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

public class PayrollTest extends AppTestBase {
    /**
     * The period picker is taken to be the first Spinner on the screen, so adding a Spinner above
     * it would make every period check read the wrong control.
     */
    static Spinner periods(BaseActivity payroll) { return all(payroll, Spinner.class).get(0); }

    @Test public void walletGeneratesAndCopiesTheVirtualAccount() throws Exception {
        signIn("admin", ADMIN_PASSWORD);
        BaseActivity payroll = openFromDashboard("Payroll");
        waitForText(payroll, "Available: ₦0.00\nAccount: Not activated\nNumber: Not generated\nBank: Providus Bank");
        // Copying is tried before generation to check it is refused with a toast rather than
        // copying a placeholder.
        click(payroll, "Copy virtual account number");
        waitForToast("Generate the Providus virtual account first.");
        click(payroll, "Generate Providus account");
        press(dialog("Generate Providus account?"), DialogInterface.BUTTON_POSITIVE);
        waitForToast("Providus virtual account generated.");
        String number = apiObject("GET", "api/providus/virtual-account", null).getString("accountNumber");
        // After generation the test server reports a ₦50,000,000.00 balance, and the shown number
        // must match the one the API returns.
        assertTrue(screen(payroll).contains("Available: ₦50,000,000.00\nAccount: CarePayroll Demo Ltd Payroll\nNumber: " + number));
        assertFalse(screen(payroll).contains("Generate Providus account"));
        click(payroll, "Copy virtual account number");
        waitForToast("Virtual account number copied.");
        assertEquals(number, ((ClipboardManager) payroll.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void periodsAreCreatedSelectedAndClosedOnlyWhenPaid() throws Exception {
        // Seeding an approved run, making transfers ready and disbursing through the API leaves
        // November 2026 paid before the screen opens.
        seedRun("Approved"); readyToPay(); api("POST", "api/providus/disburse", json("payrollRunId", 1, "narration", "November"));
        signIn("admin", ADMIN_PASSWORD);
        BaseActivity payroll = openFromDashboard("Payroll");
        waitFor("the paid period", () -> "November 2026 • Paid".equals(periods(payroll).getSelectedItem()));
        click(payroll, "New period");
        AlertDialog form = dialog("New payroll period");
        // Formatting with Locale.US keeps the month name in English whatever the machine's default
        // locale.
        String month = new SimpleDateFormat("MMMM yyyy", Locale.US).format(new Date());
        // Filling with an empty string returns the field, so its error can be read after the blank
        // submit.
        EditText name = fill(form, "Period name *", "");
        press(form, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Period name is required", String.valueOf(name.getError()));
        name.setText(month); press(form, DialogInterface.BUTTON_POSITIVE);
        waitForToast("Payroll period created.");
        waitFor("the new period", () -> periods(payroll).getCount() == 2);
        assertEquals(month + " • Open", periods(payroll).getSelectedItem());
        click(payroll, "Close paid period");
        waitForToast("Only a paid payroll period can be closed.");
        // Index 1 is the paid November period, as the confirmation title shows; the new period
        // sits at index 0.
        periods(payroll).setSelection(1);
        click(payroll, "Close paid period");
        press(dialog("Close November 2026?"), DialogInterface.BUTTON_POSITIVE);
        waitForToast("Payroll period closed.");
        // The API list is expected to share the spinner's order, so its second entry is the
        // November period, now Closed.
        assertEquals("Closed", apiArray("api/payroll-periods").getJSONObject(1).getString("status"));
    }

    @Test public void previewThenCalculateAndSaveARun() throws Exception {
        seedStaff(); signIn("admin", ADMIN_PASSWORD);
        BaseActivity payroll = openFromDashboard("Payroll");
        waitForText(payroll, "No payroll run has been calculated.");
        click(payroll, "Preview");
        // Preview needs a selected period, so with none the tap only raises a toast.
        waitForToast("Create or select a payroll period first.");
        api("POST", "api/payroll-periods", json("name", "November 2026", "startDate", "2026-11-01", "endDate", "2026-11-30", "payDate", "2026-11-30"));
        // The period was made through the API, so Refresh is needed before the spinner lists it.
        click(payroll, "Refresh");
        waitFor("the period", () -> periods(payroll).getCount() == 1);
        click(payroll, "Preview");
        // The totals are the two seeded staff summed: 2 × ₦320,000 = ₦640,000 gross, 2 × ₦58,600 =
        // ₦117,200 deductions, and 640,000 − 117,200 = ₦522,800 net.
        press(dialog("Payroll preview\nEmployees: 2\nGross: ₦640,000.00\nDeductions: ₦117,200.00\nNet salary: ₦522,800.00"), DialogInterface.BUTTON_POSITIVE);
        // Confirming a preview must not store a run; only Calculate & save creates one.
        assertEquals(0, apiArray("api/payroll-runs").length());
        click(payroll, "Calculate & save");
        dialog("Payroll saved");
        waitForText(payroll, "Run #1 • DRAFT\n2 staff • Net ₦522,800.00\nGross ₦640,000.00 • Deductions ₦117,200.00");
    }

    @Test public void runIsSubmittedAndApprovedOnlyByAnotherUser() throws Exception {
        seedRun("Draft"); signIn("admin", ADMIN_PASSWORD);
        BaseActivity payroll = openFromDashboard("Payroll");
        waitForText(payroll, "Run #1 • DRAFT");
        click(payroll, "Submit for approval");
        waitForText(payroll, "Run #1 • SUBMITTED");
        click(payroll, "Approve");
        press(dialog("Approve payroll run #1?"), DialogInterface.BUTTON_POSITIVE);
        // The admin created this run, so the approval attempt must be refused with this toast.
        waitForToast("Approval must be performed by a different user from the payroll creator.");
        signIn("approver", APPROVER_PASSWORD);
        BaseActivity approver = openFromDashboard("Payroll");
        waitForText(approver, "Run #1 • SUBMITTED");
        click(approver, "Approve");
        press(dialog("Approve payroll run #1?"), DialogInterface.BUTTON_POSITIVE);
        waitForText(approver, "Run #1 • APPROVED");
        assertEquals("approver", apiObject("GET", "api/payroll-runs/1", null).getString("approvedBy"));
    }

    @Test public void runIsRejectedWithAReason() throws Exception {
        seedRun("Submitted"); signIn("approver", APPROVER_PASSWORD);
        BaseActivity payroll = openFromDashboard("Payroll");
        waitForText(payroll, "Run #1 • SUBMITTED");
        click(payroll, "Reject");
        AlertDialog form = dialog("Reject payroll run #1");
        press(form, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Rejection reason is required", String.valueOf(((EditText) find(form, "Reason for rejection *")).getError()));
        fill(form, "Reason for rejection *", "Pension rate needs review"); press(form, DialogInterface.BUTTON_POSITIVE);
        waitForText(payroll, "Run #1 • REJECTED");
        assertEquals("Pension rate needs review", apiObject("GET", "api/payroll-runs/1", null).getString("rejectionComment"));
    }

    @Test public void approvedRunIsPaidOnceTransfersAreReady() throws Exception {
        seedRun("Approved"); signIn("admin", ADMIN_PASSWORD);
        BaseActivity payroll = openFromDashboard("Payroll");
        waitForText(payroll, "Run #1 • APPROVED");
        click(payroll, "Pay now");
        // Before readyToPay the transfer check fails on the missing virtual account, and the
        // server's reason follows the toast prefix.
        waitForToast("Transfers are unavailable: Generate the Providus virtual account first.");
        readyToPay();
        click(payroll, "Refresh");
        // After readyToPay, Refresh must show the gateway in TEST mode and Ready before payment is
        // tried again.
        waitForText(payroll, "TEST • Ready");
        click(payroll, "Pay now");
        press(dialog("Pay all staff in TEST mode?"), DialogInterface.BUTTON_POSITIVE);
        String result = screen(dialog("Payment result"));
        // The test expects the full ₦522,800 net as disbursed and the run to become PAID even
        // though only one of the two transfers has succeeded and the other is Pending.
        assertTrue(result, result.contains("Status: Processing") && result.contains("Successful: 1\nFailed: 0\nDisbursed: ₦522,800.00"));
        assertTrue(result, result.contains("Ada Obi • Successful\n₦261,400.00 • Transfer successful.") && result.contains("Bayo Ade • Pending"));
        waitForText(payroll, "Run #1 • PAID");
        assertTrue(screen(payroll).contains("Salary disbursement completed."));
        click(payroll, "Payment batches");
        String batches = screen(dialog("Payment batches"));
        assertTrue(batches, batches.contains("Batch #1 • Processing") && batches.contains("Amount: ₦522,800.00\nSuccessful: 1 • Failed: 0\nGateway: Providus Test"));
    }

    @Test public void schedulesAreCreatedCancelledAndExecuted() throws Exception {
        seedRun("Approved"); readyToPay(); signIn("admin", ADMIN_PASSWORD);
        BaseActivity payroll = openFromDashboard("Payroll");
        waitForText(payroll, "Run #1 • APPROVED");
        click(payroll, "Schedule");
        AlertDialog form = dialog("Schedule full payroll batch");
        // The form comes prefilled with a date; it is kept so the field can be cleared to check
        // the required error and then restored.
        String date = find(form, "UTC date/time *").getText().toString();
        EditText when = fill(form, "UTC date/time *", ""); press(form, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Date/time is required", String.valueOf(when.getError()));
        when.setText(date); press(form, DialogInterface.BUTTON_POSITIVE);
        waitForText(payroll, "Salary payment - Run #1 • SCHEDULED\nRun #1 • 2 staff\n₦522,800.00");
        // A second schedule is added through the API for a later date, so Cancel and Execute now
        // each have a target.
        api("POST", "api/payroll/schedules", json("payrollRunId", 1, "scheduleName", "Second run", "scheduledDateUtc", "2030-01-31T09:00:00Z"));
        click(payroll, "Refresh");
        waitForText(payroll, "Second run • SCHEDULED");
        // The expected results show Cancel acting on the first schedule and Execute now on Second
        // run, whose execution pays the run.
        click(payroll, "Cancel");
        waitForText(payroll, "Salary payment - Run #1 • CANCELLED");
        click(payroll, "Execute now");
        waitForText(payroll, "Second run • EXECUTED");
        assertTrue(screen(payroll).contains("Run #1 • PAID"));
    }

    @Test public void unsettledTransferIsRequeried() throws Exception {
        seedRun("Approved"); readyToPay(); api("POST", "api/providus/disburse", json("payrollRunId", 1, "narration", "November"));
        signIn("admin", ADMIN_PASSWORD);
        BaseActivity payroll = openFromDashboard("Payroll");
        waitForText(payroll, "Transfer • PENDING\n₦261,400.00\nBayo Ade • 0123456729");
        // Only the pending transfer for Bayo Ade offers a requery button, so exactly one is
        // expected.
        assertEquals(1, buttons(payroll, "Requery transaction").size());
        click(payroll, "Requery transaction");
        waitForToast("Transaction status: Successful");
        waitFor("the settled transfer", () -> !screen(payroll).contains("PENDING"));
    }

    @Test public void runDetailsReportsAndPayslips() throws Exception {
        seedRun("Approved"); signIn("admin", ADMIN_PASSWORD);
        BaseActivity payroll = openFromDashboard("Payroll");
        waitForText(payroll, "Run #1 • APPROVED");
        click(payroll, "View payroll details & reports");
        AlertDialog details = dialog("Employee payroll ledger");
        assertTrue(screen(details).contains("Status: Approved\nGross: ₦640,000.00\nDeductions: ₦117,200.00\nEmployer contributions: ₦60,000.00\nNet salary: ₦522,800.00"));
        // Per staff: ₦320,000 gross − ₦29,600 tax − ₦24,000 pension − ₦5,000 other = ₦261,400 net.
        assertTrue(screen(details).contains("Ada Obi • CP-001\nBase: ₦300,000.00\nGross: ₦320,000.00 • Tax: ₦29,600.00\nPension: ₦24,000.00 • Other deductions: ₦5,000.00\nNet: ₦261,400.00"));
        // Each row names the button in the details dialog, the title of the dialog it opens and a
        // JSON fragment that dialog must show.
        String[][] reports = {{"Register", "Payroll register", "\"employeeName\": \"Bayo Ade\""}, {"Statutory", "Statutory report", "\"taxIdentifier\": \"TIN-CP-001\""},
            {"Departments", "Department costs", "\"department\": \"Finance\""}, {"View payslip", "Payslip - Ada Obi", "\"netPay\": 261400"}};
        for (String[] report : reports) { click(details, report[0]); dialog(report[1]); assertTrue(report[1], screen(dialog(report[1])).contains(report[2])); }
        click(details, "Send email & SMS");
        // The delivery dialog shows the email and phone masked, while the printed mail line
        // carries the full address.
        dialog("Payslip delivery\nPayslip sent by email and SMS.\nEmail: a***@carepay.example\nSMS: *******0001");
        assertTrue(printed.contains("[mail] to ada@carepay.example: Payslip: Payslip for November 2026: net pay NGN 261,400.00"));
    }
}
