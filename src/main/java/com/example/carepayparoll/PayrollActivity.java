/*
 * Shows a payroll screen that loads the payment environment status, the tenant's settlement
 * account, payroll periods, runs, schedules and transaction history from a backend, and lets the
 * user act on each. Loading is one sequential callback chain started by loadAll: environment,
 * virtual account, periods, runs, schedules, then transactions, and each step starts the next only
 * from inside its own callback. Responses are kept in the list and JSONObject fields, and each
 * render method clears its container and rebuilds it from them. Most actions post to an endpoint
 * and on success call loadAll again, so the screen is redrawn from server state rather than
 * patched locally.
 */
package com.example.carepayparoll;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All views are built in code through helpers inherited from BaseActivity (card, text, button,
 * row, addWeighted, field, required), together with its api client, session and loading indicator.
 */
public final class PayrollActivity extends BaseActivity {
    /**
     * Each loader clears its list before refilling it, so a list only ever holds the latest
     * response. The order of periods must match the spinner labels, because the selected spinner
     * position is used directly as an index into this list.
     */
    private final List<JSONObject> periods = new ArrayList<>();
    private final List<JSONObject> runs = new ArrayList<>();
    private final List<JSONObject> schedules = new ArrayList<>();
    private final List<JSONObject> transactions = new ArrayList<>();

    private Spinner periodSpinner;
    private LinearLayout runList;
    private LinearLayout scheduleList;
    private LinearLayout transactionList;
    private TextView environment;
    private TextView fundingSummary;
    private Button provisionAccount;
    /**
     * Both objects start empty so that opt lookups return their defaults before the first response
     * arrives. For example, confirmPayment then reads canTransfer as false and refuses to pay.
     */
    private JSONObject environmentStatus = new JSONObject();
    private JSONObject virtualAccount = new JSONObject();

    /**
     * Builds the whole page top to bottom, wires every button to its handler, and only then starts
     * loading. The order matters because the load callbacks write into environment,
     * fundingSummary, the spinner and the three list containers, so all of them must exist first.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        createPage("Payroll", "Calculate, approve and pay tenant salaries");

        LinearLayout envCard = card();
        envCard.addView(text("Payment environment", 13, true));
        environment = text("Checking Providus status…", 16, true);
        envCard.addView(environment, margins(-1,-2,0,4,0,0));
        page.addView(envCard);

        LinearLayout fundingCard = brandCard();
        TextView fundingTitle = text("Tenant wallet & settlement", 19, true);
        fundingTitle.setTextColor(Color.WHITE);
        fundingCard.addView(fundingTitle);
        fundingSummary = text("Loading Providus account…", 14, false);
        fundingSummary.setTextColor(Color.WHITE);
        fundingCard.addView(fundingSummary);
        Button copyAccount = button("Copy virtual account number");
        copyAccount.setOnClickListener(v -> copyVirtualAccount());
        fundingCard.addView(copyAccount);
        provisionAccount = warningButton("Generate Providus account");
        provisionAccount.setOnClickListener(v -> provisionVirtualAccount());
        fundingCard.addView(provisionAccount);
        page.addView(fundingCard);

        page.addView(sectionTitle("Payroll period"));
        periodSpinner = new Spinner(this);
        periodSpinner.setMinimumHeight(dp(52));
        page.addView(periodSpinner);
        LinearLayout periodActions = row();
        Button create = primaryButton("New period");
        Button close = warningButton("Close paid period");
        Button refresh = button("Refresh");
        // The close button is not placed in this weighted row. It is added to the page on its own
        // line below the row.
        addWeighted(periodActions, create); addWeighted(periodActions, refresh);
        create.setOnClickListener(v -> showPeriodForm());
        close.setOnClickListener(v -> closeSelectedPeriod());
        refresh.setOnClickListener(v -> loadAll());
        page.addView(periodActions); page.addView(close);

        LinearLayout actions = row();
        Button preview = button("Preview");
        Button calculate = successButton("Calculate & save");
        addWeighted(actions, preview); addWeighted(actions, calculate);
        // Both buttons share calculate, and the boolean chooses between the preview endpoint and
        // the saving endpoint.
        preview.setOnClickListener(v -> calculate(true));
        calculate.setOnClickListener(v -> calculate(false));
        page.addView(actions);

        page.addView(sectionTitle("Payroll runs"));
        runList = new LinearLayout(this); runList.setOrientation(LinearLayout.VERTICAL); page.addView(runList);
        page.addView(sectionTitle("Scheduled payroll payments"));
        scheduleList = new LinearLayout(this); scheduleList.setOrientation(LinearLayout.VERTICAL); page.addView(scheduleList);
        page.addView(sectionTitle("Providus transaction history"));
        transactionList = new LinearLayout(this); transactionList.setOrientation(LinearLayout.VERTICAL); page.addView(transactionList);
        loadAll();
    }

    private void loadAll() {
        loading(true);
        // The error path also moves on to loadVirtualAccount, so a failed status request does not
        // stop the rest of the page from loading. It only leaves environmentStatus empty, which
        // blocks payments later.
        api.get("api/providus/environment", new ApiClient.Callback(){
            // A body that is not a JSON object is replaced with an empty one, so renderEnvironment
            // falls back to its defaults and shows "UNKNOWN • Not ready".
            @Override public void onSuccess(Object body, int code){ environmentStatus = body instanceof JSONObject ? (JSONObject) body : new JSONObject(); renderEnvironment(); loadVirtualAccount(); }
            @Override public void onError(String message, int code){ environmentStatus = new JSONObject(); environment.setText("Payment environment unavailable: " + message); environment.setTextColor(Color.rgb(220,38,38)); loadVirtualAccount(); }
        });
    }
    private void loadVirtualAccount() {
        api.get("api/providus/virtual-account", new ApiClient.Callback(){
            @Override public void onSuccess(Object body, int code){ virtualAccount = body instanceof JSONObject ? (JSONObject) body : new JSONObject(); renderFunding(); loadPeriods(); }
            // On failure the account is reset to empty and renderFunding is skipped. The provision
            // button therefore keeps whatever visibility it had before, and the chain still
            // continues to periods.
            @Override public void onError(String message, int code){ virtualAccount = new JSONObject(); fundingSummary.setText("Settlement account unavailable: " + message); loadPeriods(); }
        });
    }
    private void renderEnvironment() {
        String mode = environmentStatus.optString("mode", "Unknown");
        boolean transfer = environmentStatus.optBoolean("canTransfer", false);
        environment.setText("Payment environment: " + mode.toUpperCase() + " • " + (transfer ? "Ready" : environmentStatus.optString("statusMessage", "Not ready")));
        // Green means transfers are possible. Otherwise the colour depends on the mode: "test" in
        // any letter case gives orange, and any other mode, including the "Unknown" default, gives
        // blue.
        environment.setTextColor(transfer ? GREEN : "Test".equalsIgnoreCase(mode) ? ORANGE : BLUE);
    }
    private void renderFunding() {
        // Each field is read from either of two keys because first falls back to the second key
        // when the first is missing or blank. For example, {"virtualAccountNumber":"123"} still
        // yields "123".
        String number = first(virtualAccount,"accountNumber","virtualAccountNumber");
        String name = first(virtualAccount,"accountName","virtualAccountName");
        String bank = first(virtualAccount,"bankName","bank");
        // This one flag controls both whether the real number is shown and whether the provision
        // button appears. Exactly one of the two is visible: the button is hidden as soon as a
        // valid number exists.
        boolean available = hasGeneratedAccount(number);
        double balance = virtualAccount.optDouble("walletBalance",0);
        // Missing fields are replaced with display text instead of being left blank, and a missing
        // walletBalance shows as zero.
        fundingSummary.setText("Available: " + ngn(balance) + "\nAccount: " + valueOr(name, "Not activated") + "\nNumber: " + (available ? number : "Not generated") + "\nBank: " + valueOr(bank, "Providus Bank"));
        fundingSummary.setTextColor(Color.WHITE);
        provisionAccount.setVisibility(available ? View.GONE : View.VISIBLE);
    }
    /**
     * Copying is refused for the same numbers that renderFunding treats as not generated, so the
     * clipboard only ever receives a number the screen also shows.
     */
    private void copyVirtualAccount(){ String number=first(virtualAccount,"accountNumber","virtualAccountNumber"); if(!hasGeneratedAccount(number)){ message("Generate the Providus virtual account first."); return; } ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("CarePayroll virtual account", number)); message("Virtual account number copied."); }
    /**
     * The request runs only after the user confirms, and it posts an empty JSON body. On success
     * the response replaces virtualAccount and only the funding card is redrawn; there is no full
     * loadAll, so periods and runs are not refetched.
     */
    private void provisionVirtualAccount(){ new AlertDialog.Builder(this).setTitle("Generate Providus account?").setMessage("CarePayroll will request a real virtual account from the selected Providus environment. No local placeholder number will be created.").setNegativeButton("Cancel", null).setPositiveButton("Generate", (d,w)->{ loading(true); api.post("api/providus/virtual-account/generate", new JSONObject(), new ApiClient.Callback(){ @Override public void onSuccess(Object b,int c){ loading(false); virtualAccount=b instanceof JSONObject?(JSONObject)b:new JSONObject(); message("Providus virtual account generated."); renderFunding(); } @Override public void onError(String m,int c){ loading(false); message(m); } }); }).show(); }
    /**
     * The value is trimmed before it is checked. It counts as not generated when it is null,
     * blank, or equal to either of the two fixed numbers, so "  9900000001 " is rejected as well.
     */
    private static boolean hasGeneratedAccount(String value){ if(value==null) return false; String v=value.trim(); return !v.isEmpty() && !"9900000001".equals(v) && !"9000000001".equals(v); }

    /**
     * A periods failure ends the chain here: runs, schedules and transactions are not requested,
     * so the loading indicator has to be cleared in this callback. On success the spinner is
     * rebuilt before runs are fetched.
     */
    private void loadPeriods(){ api.get("api/payroll-periods", new ApiClient.Callback(){ @Override public void onSuccess(Object b,int c){ periods.clear(); copyArray(b,periods); updatePeriodSpinner(); loadRuns(); } @Override public void onError(String m,int c){ loading(false); message(m); } }); }
    /**
     * Like periods, a runs failure stops the chain and clears the loading indicator itself. On
     * success the runs are rendered and the chain moves on to schedules.
     */
    private void loadRuns(){ api.get("api/payroll-runs", new ApiClient.Callback(){ @Override public void onSuccess(Object b,int c){ runs.clear(); copyArray(b,runs); renderRuns(); loadSchedules(); } @Override public void onError(String m,int c){ loading(false); message(m); } }); }
    /**
     * Labels are built in the same order as periods, so spinner position i always refers to
     * periods.get(i). Setting a new adapter resets the selection, so a reload does not keep the
     * previously chosen period.
     */
    private void updatePeriodSpinner(){ List<String> labels=new ArrayList<>(); for(JSONObject p:periods) labels.add(p.optString("name")+" • "+p.optString("status")); periodSpinner.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,labels)); }

    /**
     * Each run gets one card with its id, status, staff count and amounts, and an empty list shows
     * a placeholder line instead. Every card has a details button; only some get workflow buttons.
     */
    private void renderRuns(){ runList.removeAllViews(); if(runs.isEmpty()){ runList.addView(text("No payroll run has been calculated.",15,false)); return; } for(JSONObject run:runs){ LinearLayout card=card(); String status=run.optString("status","Unknown"); card.addView(text("Run #"+run.optInt("id")+" • "+status.toUpperCase(),18,true)); card.addView(text(run.optInt("employeeCount")+" staff • Net "+ngn(run.optDouble("netPay")),15,true)); card.addView(text("Gross "+ngn(run.optDouble("grossPay"))+" • Deductions "+ngn(run.optDouble("employeeDeductions")),13,false));
        Button report=button("View payroll details & reports"); report.setOnClickListener(v->loadRunDetails(run.optInt("id"))); card.addView(report);
        // Which buttons appear depends on the run status, compared ignoring case: Draft can be
        // submitted, Submitted can be approved or rejected, Approved can be paid now or scheduled,
        // and Paid only shows a note. Any other status gets no workflow button.
        if("Draft".equalsIgnoreCase(status)) { Button submit=button("Submit for approval"); submit.setOnClickListener(v->workflow(run,"submit")); card.addView(submit); }
        else if("Submitted".equalsIgnoreCase(status)) { LinearLayout r=row(); Button approve=button("Approve"); approve.setOnClickListener(v->confirmApproval(run)); Button reject=button("Reject"); reject.setOnClickListener(v->showRejectForm(run)); addWeighted(r,approve); addWeighted(r,reject); card.addView(r); }
        else if("Approved".equalsIgnoreCase(status)) { LinearLayout actions=row(); Button now=button("Pay now"); now.setOnClickListener(v->confirmPayment(run)); Button scheduled=button("Schedule"); scheduled.setOnClickListener(v->showScheduleForm(run)); addWeighted(actions,now); addWeighted(actions,scheduled); card.addView(actions); }
        else if("Paid".equalsIgnoreCase(status)) card.addView(text("Salary disbursement completed.",14,true));
        // The batches button is added after the status-specific part, so it appears on every run
        // card whatever the status.
        Button batches=button("Payment batches"); batches.setOnClickListener(v->loadPaymentBatches(run.optInt("id"))); card.addView(batches); runList.addView(card); } }

    /**
     * Unlike periods and runs, a schedules failure shows an inline message and still continues to
     * transactions, so the chain reaches its final step and the loading indicator is cleared.
     */
    private void loadSchedules(){ api.get("api/payroll/schedules", new ApiClient.Callback(){ @Override public void onSuccess(Object b,int c){ schedules.clear(); copyArray(b,schedules); renderSchedules(); loadTransactions(); } @Override public void onError(String m,int c){ scheduleList.removeAllViews(); scheduleList.addView(text("Schedules unavailable: "+m,14,false)); loadTransactions(); } }); }
    /**
     * Execute and cancel are offered only when the status is Scheduled or Pending, ignoring case.
     * Schedules in any other status are shown without actions.
     */
    private void renderSchedules(){ scheduleList.removeAllViews(); if(schedules.isEmpty()){ scheduleList.addView(text("No salary payment has been scheduled.",14,false)); return; } for(JSONObject s:schedules){ LinearLayout card=card(); String status=s.optString("status","Unknown"); card.addView(text(s.optString("scheduleName","Payroll schedule")+" • "+status.toUpperCase(),17,true)); card.addView(text("Run #"+s.optInt("payrollRunId")+" • "+s.optInt("staffCount")+" staff\n"+ngn(s.optDouble("targetAmount"))+" • "+s.optString("scheduledDateUtc"),14,false)); if("Scheduled".equalsIgnoreCase(status)||"Pending".equalsIgnoreCase(status)){ LinearLayout row=row(); Button execute=button("Execute now"); Button cancel=button("Cancel"); execute.setOnClickListener(v->scheduleAction(s.optInt("id"),"execute")); cancel.setOnClickListener(v->scheduleAction(s.optInt("id"),"cancel")); addWeighted(row,execute); addWeighted(row,cancel); card.addView(row);} scheduleList.addView(card); } }
    /**
     * This is the last step of the load chain, so both paths turn the loading indicator off.
     */
    private void loadTransactions(){ api.get("api/providus/history", new ApiClient.Callback(){ @Override public void onSuccess(Object b,int c){ loading(false); transactions.clear(); copyArray(b,transactions); renderTransactions(); } @Override public void onError(String m,int c){ loading(false); transactionList.removeAllViews(); transactionList.addView(text("Transaction history unavailable: "+m,14,false)); } }); }
    /**
     * At most the first 20 transactions are drawn. A requery button is added only when the
     * transaction has a reference and its status is none of Successful, Success, Paid or Failed.
     * For example, a Pending transfer with reference "R1" gets the button, while a Failed one does
     * not.
     */
    private void renderTransactions(){ transactionList.removeAllViews(); if(transactions.isEmpty()){ transactionList.addView(text("No Providus transaction has been recorded.",14,false)); return; } int shown=Math.min(transactions.size(),20); for(int i=0;i<shown;i++){ JSONObject t=transactions.get(i); LinearLayout card=card(); String ref=first(t,"transactionReference","reference"); String status=t.optString("status","Unknown"); card.addView(text(t.optString("transactionType","Transfer")+" • "+status.toUpperCase(),16,true)); card.addView(text(ngn(t.optDouble("amount"))+"\n"+t.optString("counterpartyName")+" • "+t.optString("counterpartyAccount")+"\nReference: "+valueOr(ref,"Not assigned")+"\n"+t.optString("timestampUtc"),13,false)); if(!ref.isEmpty() && !"Successful".equalsIgnoreCase(status) && !"Success".equalsIgnoreCase(status) && !"Paid".equalsIgnoreCase(status) && !"Failed".equalsIgnoreCase(status)){ Button requery=button("Requery transaction"); requery.setOnClickListener(v->requery(ref)); card.addView(requery);} transactionList.addView(card); } }
    /**
     * The action string becomes the last path segment, "execute" or "cancel". On success the
     * loading indicator is left on, because loadAll turns it off at the end of its chain.
     */
    private void scheduleAction(int id,String action){ loading(true); api.post("api/payroll/schedules/"+id+"/"+action,new JSONObject(),new ApiClient.Callback(){ @Override public void onSuccess(Object b,int c){ message("Schedule " + action + " completed."); loadAll(); } @Override public void onError(String m,int c){ loading(false); message(m); } }); }
    /**
     * Posts the reference for a status check, shows the returned status (or "Updated" if there is
     * none), then reloads everything so the history list reflects the change.
     */
    private void requery(String ref){ JSONObject body=new JSONObject(); try{ body.put("transactionReference", ref); }catch(Exception ignored){} loading(true); api.post("api/providus/requery", body, new ApiClient.Callback(){ @Override public void onSuccess(Object b,int c){ JSONObject j=b instanceof JSONObject?(JSONObject)b:new JSONObject(); message("Transaction status: "+j.optString("status","Updated")); loadAll(); } @Override public void onError(String m,int c){ loading(false); message(m); } }); }
    /**
     * The default time is now plus one day, in UTC and formatted as ISO-8601 with a literal Z. The
     * positive button's listener is set in the OnShowListener rather than the builder, so the
     * dialog stays open when a required field is empty. The request sends the run's netPay and
     * employeeCount as the target amount and staff count, with FULL_BATCH mode and an empty staff
     * id list.
     */
    private void showScheduleForm(JSONObject run){ Calendar c=Calendar.getInstance(TimeZone.getTimeZone("UTC")); c.add(Calendar.DATE,1); SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",Locale.US); format.setTimeZone(TimeZone.getTimeZone("UTC")); LinearLayout form=new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(dp(18),0,dp(18),0); EditText name=field("Schedule name *"); name.setText("Salary payment - Run #"+run.optInt("id")); EditText date=field("UTC date/time *"); date.setText(format.format(c.getTime())); EditText narration=field("Narration"); narration.setText("Salary payment for payroll run "+run.optInt("id")); form.addView(name); form.addView(date); form.addView(narration); AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Schedule full payroll batch").setView(form).setNegativeButton("Cancel",null).setPositiveButton("Schedule",null).create(); dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{ if(required(name,"Schedule name").isEmpty()||required(date,"Date/time").isEmpty()) return; JSONObject body=new JSONObject(); try{ body.put("payrollRunId",run.optInt("id")).put("periodId",run.optInt("periodId")).put("scheduleName",name.getText().toString().trim()).put("paymentMode","FULL_BATCH").put("scheduledDateUtc",date.getText().toString().trim()).put("targetAmount",run.optDouble("netPay")).put("staffCount",run.optInt("employeeCount")).put("selectedStaffIds",new JSONArray()).put("narration",narration.getText().toString().trim()); }catch(Exception ignored){} loading(true); api.post("api/payroll/schedules",body,new ApiClient.Callback(){ @Override public void onSuccess(Object b,int cd){ dialog.dismiss(); message("Payroll payment scheduled."); loadAll(); } @Override public void onError(String m,int cd){ loading(false); message(m); } }); })); dialog.show(); }

    /**
     * Uses the spinner position as an index into periods, which only works because the two stay in
     * step. The same body is sent either to the preview endpoint or to the saving endpoint. Only a
     * saved run triggers loadRuns, which continues through schedules and transactions but does not
     * re-fetch periods or the account.
     */
    private void calculate(boolean preview){ if(periods.isEmpty()||periodSpinner.getSelectedItemPosition()<0){ message("Create or select a payroll period first."); return; } JSONObject period=periods.get(periodSpinner.getSelectedItemPosition()); JSONObject body=new JSONObject(); try{ body.put("periodId",period.optInt("id")).put("requestedBy",session.username()); }catch(Exception ignored){} loading(true); api.post(preview?"api/payroll-runs/preview":"api/payroll-runs", body, new ApiClient.Callback(){ @Override public void onSuccess(Object b,int c){ loading(false); JSONObject j=b instanceof JSONObject?(JSONObject)b:new JSONObject(); new AlertDialog.Builder(PayrollActivity.this).setTitle(preview?"Payroll preview":"Payroll saved").setMessage("Employees: "+lineCount(j)+"\nGross: "+ngn(j.optDouble("grossPay"))+"\nDeductions: "+ngn(j.optDouble("employeeDeductions"))+"\nNet salary: "+ngn(j.optDouble("netPay"))).setPositiveButton("OK",null).show(); if(!preview) loadRuns(); } @Override public void onError(String m,int c){ loading(false); message(m); } }); }
    /**
     * Counts the returned lines when a lines array is present, including an empty one, which gives
     * 0. Otherwise it falls back to employeeCount.
     */
    private int lineCount(JSONObject run){ JSONArray lines=run.optJSONArray("lines"); return lines==null?run.optInt("employeeCount"):lines.length(); }
    /**
     * Fetches the full run by id, because the list entries in runs are not passed to the details
     * dialog. A non-object response becomes an empty object, so the dialog still opens with
     * default values.
     */
    private void loadRunDetails(int id){ loading(true); api.get("api/payroll-runs/"+id,new ApiClient.Callback(){ @Override public void onSuccess(Object b,int c){ loading(false); showRunDetails(b instanceof JSONObject?(JSONObject)b:new JSONObject()); } @Override public void onError(String m,int c){ loading(false); message(m); } }); }
    /**
     * The three report buttons and each line's payslip button all go through showEndpoint with
     * paths built from the run id. Lines that are not JSON objects are skipped. employeeId is
     * captured before the listeners are created, so each card's buttons act on that card's
     * employee. The content is wrapped in a ScrollView because a long ledger can be taller than
     * the dialog.
     */
    private void showRunDetails(JSONObject run){ LinearLayout content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(16),dp(8),dp(16),dp(12)); content.addView(text("Status: "+run.optString("status")+"\nGross: "+ngn(run.optDouble("grossPay"))+"\nDeductions: "+ngn(run.optDouble("employeeDeductions"))+"\nEmployer contributions: "+ngn(run.optDouble("employerContributions"))+"\nNet salary: "+ngn(run.optDouble("netPay")),14,false)); LinearLayout reports=row(); Button reg=button("Register"); Button stat=button("Statutory"); Button dept=button("Departments"); reg.setOnClickListener(v->showEndpoint("Payroll register","api/reports/payroll-register/"+run.optInt("id"))); stat.setOnClickListener(v->showEndpoint("Statutory report","api/reports/statutory/"+run.optInt("id"))); dept.setOnClickListener(v->showEndpoint("Department costs","api/reports/department-costs/"+run.optInt("id"))); addWeighted(reports,reg); addWeighted(reports,stat); addWeighted(reports,dept); content.addView(reports); JSONArray lines=run.optJSONArray("lines"); if(lines==null || lines.length()==0) content.addView(text("No employee payroll lines were returned.",14,false)); else{ content.addView(text("Employee payroll ledger",18,true)); for(int i=0;i<lines.length();i++){ JSONObject l=lines.optJSONObject(i); if(l==null)continue; LinearLayout card=card(); card.addView(text(l.optString("employeeName")+" • "+l.optString("employeeNumber"),16,true)); card.addView(text("Base: "+ngn(l.optDouble("baseSalary"))+"\nGross: "+ngn(l.optDouble("grossPay"))+" • Tax: "+ngn(l.optDouble("incomeTax"))+"\nPension: "+ngn(l.optDouble("employeePension"))+" • Other deductions: "+ngn(l.optDouble("otherDeductions"))+"\nNet: "+ngn(l.optDouble("netPay")),13,false)); int employeeId=l.optInt("employeeId"); Button slip=button("View payslip"); slip.setOnClickListener(v->showEndpoint("Payslip - "+l.optString("employeeName"),"api/payroll-runs/"+run.optInt("id")+"/payslips/"+employeeId)); Button send=button("Send email & SMS"); send.setOnClickListener(v->sendPayslip(run.optInt("id"),employeeId)); LinearLayout row=row(); addWeighted(row,slip); addWeighted(row,send); card.addView(row); content.addView(card);} } ScrollView scroll=new ScrollView(this); scroll.addView(content); new AlertDialog.Builder(this).setTitle("Payroll run #"+run.optInt("id")).setView(scroll).setPositiveButton("Close",null).show(); }
    /**
     * Shows the server's message, or a default one, together with the masked email and phone it
     * returns. An empty string is shown for either channel the response leaves out.
     */
    private void sendPayslip(int runId,int employeeId){ loading(true); api.post("api/payroll-runs/"+runId+"/payslips/"+employeeId+"/send",new JSONObject(),new ApiClient.Callback(){ @Override public void onSuccess(Object b,int c){ loading(false); JSONObject j=b instanceof JSONObject?(JSONObject)b:new JSONObject(); new AlertDialog.Builder(PayrollActivity.this).setTitle("Payslip delivery").setMessage(j.optString("message","Payslip delivery completed.")+"\nEmail: "+j.optString("maskedEmail")+"\nSMS: "+j.optString("maskedPhone")).setPositiveButton("OK",null).show(); } @Override public void onError(String m,int c){ loading(false); message(m); } }); }
    /**
     * A generic viewer: fetches any endpoint and shows the raw JSON, indented by pretty, in a
     * dialog.
     */
    private void showEndpoint(String title,String endpoint){ loading(true); api.get(endpoint,new ApiClient.Callback(){ @Override public void onSuccess(Object b,int c){ loading(false); new AlertDialog.Builder(PayrollActivity.this).setTitle(title).setMessage(pretty(b)).setPositiveButton("Close",null).show(); } @Override public void onError(String m,int c){ loading(false); message(m); } }); }
    /**
     * The run id is passed as a query parameter, and the response is expected to be an array. Any
     * other body is treated as empty and produces the "no batch" message instead of a dialog.
     * Entries that are not objects are skipped, and blank lines separate the batches that are
     * shown.
     */
    private void loadPaymentBatches(int runId){ loading(true); api.get("api/payments?payrollRunId="+runId,new ApiClient.Callback(){ @Override public void onSuccess(Object body,int code){ loading(false); JSONArray batches = body instanceof JSONArray ? (JSONArray) body : new JSONArray(); if(batches.length()==0){ message("No payment batch exists for this payroll run."); return; } StringBuilder text=new StringBuilder(); for(int i=0;i<batches.length();i++){ JSONObject batch=batches.optJSONObject(i); if(batch==null)continue; if(text.length()>0)text.append("\n\n"); text.append("Batch #").append(batch.optInt("id")).append(" • ").append(batch.optString("status")).append("\nReference: ").append(batch.optString("reference")).append("\nAmount: ").append(ngn(batch.optDouble("totalAmount"))).append("\nSuccessful: ").append(batch.optInt("successfulCount")).append(" • Failed: ").append(batch.optInt("failedCount")).append("\nGateway: ").append(batch.optString("paymentGateway")).append("\nCreated: ").append(batch.optString("createdAtUtc")); } new AlertDialog.Builder(PayrollActivity.this).setTitle("Payment batches").setMessage(text.toString()).setPositiveButton("Close",null).show(); } @Override public void onError(String message,int code){ loading(false); message(message); } }); }
    /**
     * As in the other forms, the listener is attached after the dialog is shown, so an empty
     * reason keeps the dialog open. The trimmed reason is sent as the comment, and success
     * dismisses the dialog and reloads the page.
     */
    private void showRejectForm(JSONObject run){ EditText reason=field("Reason for rejection *"); LinearLayout form=new LinearLayout(this); form.setPadding(dp(18),0,dp(18),0); form.addView(reason); AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Reject payroll run #"+run.optInt("id")).setView(form).setNegativeButton("Cancel",null).setPositiveButton("Reject",null).create(); dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{ if(required(reason,"Rejection reason").isEmpty())return; JSONObject body=new JSONObject(); try{body.put("comment",reason.getText().toString().trim());}catch(Exception ignored){} loading(true); api.post("api/payroll-runs/"+run.optInt("id")+"/reject",body,new ApiClient.Callback(){ @Override public void onSuccess(Object b,int c){dialog.dismiss();message("Payroll rejected.");loadAll();} @Override public void onError(String m,int c){loading(false);message(m);} }); })); dialog.show(); }
    /**
     * The status is checked on the client first, so only a period marked Paid (in any letter case)
     * reaches the confirmation dialog. The close request is sent only after the user confirms.
     */
    private void closeSelectedPeriod(){ if(periods.isEmpty()||periodSpinner.getSelectedItemPosition()<0){ message("Select a payroll period first."); return; } JSONObject period=periods.get(periodSpinner.getSelectedItemPosition()); if(!"Paid".equalsIgnoreCase(period.optString("status"))){ message("Only a paid payroll period can be closed."); return; } new AlertDialog.Builder(this).setTitle("Close "+period.optString("name")+"?").setMessage("Closing locks the paid period from further payroll changes.").setNegativeButton("Cancel",null).setPositiveButton("Close period",(d,w)->{ loading(true); api.post("api/payroll-periods/"+period.optInt("id")+"/close",new JSONObject(),new ApiClient.Callback(){ @Override public void onSuccess(Object b,int c){message("Payroll period closed.");loadAll();} @Override public void onError(String m,int c){loading(false);message(m);} }); }).show(); }
    /**
     * Shared by submit and approve, and the action string becomes the last path segment of the
     * run's URL. It also supplies the word in the "Payroll … completed." message.
     */
    private void workflow(JSONObject run,String action){ loading(true); api.post("api/payroll-runs/"+run.optInt("id")+"/"+action,new JSONObject(),new ApiClient.Callback(){ @Override public void onSuccess(Object b,int c){loading(false);message("Payroll "+action+" completed.");loadAll();} @Override public void onError(String m,int c){loading(false);message(m);} }); }
    /**
     * Approval goes through a confirmation dialog that shows the net amount and then calls
     * workflow with "approve". Any rule about who may approve is stated only in the dialog text,
     * not checked here.
     */
    private void confirmApproval(JSONObject run){ new AlertDialog.Builder(this).setTitle("Approve payroll run #"+run.optInt("id")+"?").setMessage("Net salary: "+ngn(run.optDouble("netPay"))+"\n\nApproval must be performed by a different authorized user from the payroll creator.").setNegativeButton("Cancel",null).setPositiveButton("Approve",(d,w)->workflow(run,"approve")).show(); }
    /**
     * Relies on environmentStatus from the most recent loadAll. If that request failed or reported
     * canTransfer false, the user sees the status message and no dialog opens. The mode from the
     * same response appears in the title and the message.
     */
    private void confirmPayment(JSONObject run){ String mode=environmentStatus.optString("mode","Unknown"); if(!environmentStatus.optBoolean("canTransfer",false)){ message("Transfers are unavailable: "+environmentStatus.optString("statusMessage","Providus account is not ready.")); return; } new AlertDialog.Builder(this).setTitle("Pay all staff in "+mode.toUpperCase()+" mode?").setMessage("Run #"+run.optInt("id")+"\nEmployees: "+run.optInt("employeeCount")+"\nNet amount: "+ngn(run.optDouble("netPay"))+"\n\nThis sends the approved payroll to the configured Providus "+mode+" account. This action may move money and cannot be treated as a preview.").setNegativeButton("Cancel",null).setPositiveButton("Confirm payment",(d,w)->disburse(run)).show(); }
    /**
     * Sends the run id, an empty selectedEmployeeIds array and a fixed narration. After the result
     * dialog is shown, loadAll runs again so run statuses, batches and history are refreshed.
     */
    private void disburse(JSONObject run){ JSONObject body=new JSONObject(); try{body.put("payrollRunId",run.optInt("id")).put("selectedEmployeeIds",new JSONArray()).put("narration","Salary payment for payroll run "+run.optInt("id"));}catch(Exception ignored){} loading(true); api.post("api/providus/disburse",body,new ApiClient.Callback(){ @Override public void onSuccess(Object b,int c){ loading(false); JSONObject j=b instanceof JSONObject?(JSONObject)b:new JSONObject(); new AlertDialog.Builder(PayrollActivity.this).setTitle("Payment result").setMessage(paymentResultText(j)).setPositiveButton("OK",null).show(); loadAll(); } @Override public void onError(String m,int c){ loading(false); message(m); } }); }
    /**
     * Builds a summary of totals first, then adds one block per entry in details, skipping entries
     * that are not objects. When details is missing or empty, only the summary is returned.
     */
    private String paymentResultText(JSONObject j){ StringBuilder s=new StringBuilder(); s.append("Status: ").append(j.optString("status")).append("\nReference: ").append(j.optString("reference")).append("\nSuccessful: ").append(j.optInt("successfulTransfers")).append("\nFailed: ").append(j.optInt("failedTransfers")).append("\nDisbursed: ").append(ngn(j.optDouble("totalDisbursedAmount"))); JSONArray details=j.optJSONArray("details"); if(details!=null&&details.length()>0){ s.append("\n\nStaff transfer results"); for(int i=0;i<details.length();i++){ JSONObject d=details.optJSONObject(i); if(d==null)continue; s.append("\n\n").append(d.optString("employeeName")).append(" • ").append(d.optString("status")).append("\n").append(ngn(d.optDouble("amount"))).append(" • ").append(d.optString("responseMessage")).append("\nRef: ").append(d.optString("transactionReference")); } } return s.toString(); }
    /**
     * Defaults cover the current month in the device time zone. The day is set to 1 for the start,
     * then one month is added and one day taken away, which gives the last day of the month, e.g.
     * day 30 in a 30-day month. The pay date defaults to that end date. Frequency and status are
     * fixed to Monthly and Open.
     */
    private void showPeriodForm(){ Calendar c=Calendar.getInstance(); c.set(Calendar.DAY_OF_MONTH,1); Date start=c.getTime(); c.add(Calendar.MONTH,1); c.add(Calendar.DATE,-1); Date end=c.getTime(); SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd",Locale.US); SimpleDateFormat name=new SimpleDateFormat("MMMM yyyy",Locale.US); LinearLayout form=new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(dp(18),0,dp(18),0); EditText n=field("Period name *"); n.setText(name.format(start)); EditText s=field("Start date (YYYY-MM-DD) *"); s.setText(f.format(start)); EditText e=field("End date (YYYY-MM-DD) *"); e.setText(f.format(end)); EditText p=field("Pay date (YYYY-MM-DD) *"); p.setText(f.format(end)); form.addView(n); form.addView(s); form.addView(e); form.addView(p); AlertDialog dialog=new AlertDialog.Builder(this).setTitle("New payroll period").setView(form).setNegativeButton("Cancel",null).setPositiveButton("Create",null).create(); dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{ if(required(n,"Period name").isEmpty()||required(s,"Start date").isEmpty()||required(e,"End date").isEmpty()||required(p,"Pay date").isEmpty())return; JSONObject body=new JSONObject(); try{body.put("name",n.getText().toString().trim()).put("startDate",s.getText().toString().trim()).put("endDate",e.getText().toString().trim()).put("payDate",p.getText().toString().trim()).put("frequency","Monthly").put("status","Open");}catch(Exception ignored){} loading(true); api.post("api/payroll-periods",body,new ApiClient.Callback(){ @Override public void onSuccess(Object b,int cd){loading(false);dialog.dismiss();message("Payroll period created.");loadAll();} @Override public void onError(String m,int cd){loading(false);message(m);} }); })); dialog.show(); }
    /**
     * Only JSON objects are copied. A body that is not an array adds nothing, so after the
     * caller's clear() the list ends up empty rather than keeping old rows.
     */
    private static void copyArray(Object body,List<JSONObject> out){ if(body instanceof JSONArray){ JSONArray a=(JSONArray)body; for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i); if(o!=null)out.add(o);} } }
    /**
     * Both values are trimmed, and the second key is used only when the first is missing or blank.
     * The result is never null: when both are absent it is an empty string.
     */
    private static String first(JSONObject o,String a,String b){ String value=o.optString(a,"").trim(); return value.isEmpty()?o.optString(b,"").trim():value; }
    /**
     * Whitespace-only input counts as empty, but a non-empty value is returned as given, without
     * trimming.
     */
    private static String valueOr(String value,String fallback){ return value==null||value.trim().isEmpty()?fallback:value; }
    /**
     * Objects and arrays are indented by two spaces. Anything else, or a failure while formatting,
     * falls back to String.valueOf, which turns null into the text "null".
     */
    private static String pretty(Object value){ try{ if(value instanceof JSONObject)return ((JSONObject)value).toString(2); if(value instanceof JSONArray)return ((JSONArray)value).toString(2);}catch(Exception ignored){} return String.valueOf(value); }
}
