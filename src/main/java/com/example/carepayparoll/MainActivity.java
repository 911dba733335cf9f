/*
 * Builds the payroll dashboard: four headline figures, a four-bar chart, a list of tax, deduction
 * and contribution items, and controls for picking and activating the payment environment.
 * onCreate sends a signed-out session to login; otherwise it builds every view into page and then
 * requests the dashboard and environment data, which onResume requests again once the views exist.
 * Dashboard responses fill the metric texts, the chart and the activity list, and environment
 * responses set the status line and the switch. currentMode and syncingEnvironment are shared by
 * the switch listener, the mode dialogs and the environment refresh, and a 401 from either GET
 * signs the user out.
 */
package com.example.carepayparoll;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends BaseActivity {
    private TextView balanceValue;
    private TextView paidValue;
    private TextView netValue;
    private TextView staffValue;
    private TextView chartCaption;
    private PayrollChartView chart;
    private LinearLayout activityList;
    private TextView environment;
    private SwitchCompat environmentSwitch;
    private boolean syncingEnvironment;
    /**
     * Last mode the server reported, starting as "Test" before the first response; if the server
     * omits it, it becomes "Unknown", which restores the switch to off.
     */
    private String currentMode = "Test";

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The return stops the screen from building views or sending requests for a signed-out
        // session, since logout has already finished this activity.
        if (!session.isAuthenticated()) { logout(); return; }
        createPage("Dashboard", session.username() + " • " + session.role());
        LinearLayout hero = brandCard();
        TextView heroLabel = text("PAYROLL CONTROL CENTRE", 12, true); heroLabel.setTextColor(Color.rgb(191,219,254)); hero.addView(heroLabel);
        balanceValue = metricValue(); paidValue = metricValue(); netValue = metricValue(); staffValue = metricValue();
        LinearLayout first = row(); addWeighted(first, metric("Salary balance", balanceValue)); addWeighted(first, metric("Paid amount", paidValue));
        LinearLayout second = row(); addWeighted(second, metric("Latest net salary", netValue)); addWeighted(second, metric("Active staff", staffValue));
        hero.addView(first, margins(-1, dp(66), 0,16,0,0)); hero.addView(second, margins(-1, dp(66), 0,6,0,0)); page.addView(hero);

        LinearLayout chartCard = card(); LinearLayout chartHead = row(); TextView graphTitle = text("Payroll activity", 17, true);
        chartCaption = text("Latest payroll", 11, false); chartCaption.setTextColor(MUTED); addWeighted(chartHead, graphTitle); chartHead.addView(chartCaption); chartCard.addView(chartHead);
        // A width of -1 is MATCH_PARENT; the 220dp height is above the chart's own 210dp minimum
        // height.
        chart = new PayrollChartView(this); chartCard.addView(chart, new LinearLayout.LayoutParams(-1, dp(220))); page.addView(chartCard);

        LinearLayout envCard = card(); LinearLayout envRow = row(); LinearLayout envText = new LinearLayout(this); envText.setOrientation(LinearLayout.VERTICAL);
        envText.addView(text("Payment environment", 14, true)); environment = text("Checking…", 12, false); environment.setTextColor(MUTED); envText.addView(environment); addWeighted(envRow, envText);
        environmentSwitch = new SwitchCompat(this); environmentSwitch.setTextOn("LIVE"); environmentSwitch.setTextOff("TEST"); environmentSwitch.setShowText(true); environmentSwitch.setSwitchMinWidth(dp(88));
        // Checked maps to "Live" and unchecked to "Test", and by the time the dialog opens the
        // switch already shows the new position.
        environmentSwitch.setOnCheckedChangeListener((button,isChecked)->{ if(!syncingEnvironment) confirmMode(isChecked ? "Live" : "Test"); }); envRow.addView(environmentSwitch); envCard.addView(envRow);
        Button activate = button("Activate selected environment"); activate.setOnClickListener(v->activateEnvironment()); envCard.addView(activate); page.addView(envCard);

        page.addView(sectionTitle("Taxes, payments & deductions"));
        activityList = new LinearLayout(this); activityList.setOrientation(LinearLayout.VERTICAL); activityList.addView(text("Loading payroll analysis…", 13, false)); page.addView(activityList);
        // Both requests run asynchronously, so their responses can arrive in either order.
        setBottomNavigation(createBottomNavigation()); loadDashboard(); loadEnvironment();
    }

    /**
     * environment is null only when onCreate returned early for a signed-out session, so the guard
     * keeps refreshes away from views that were never built.
     */
    @Override protected void onResume() { super.onResume(); if (environment != null) { loadDashboard(); loadEnvironment(); } }

    /**
     * Shows "—" until loadDashboard fills it; a single line keeps the text inside the fixed 66dp
     * row.
     */
    private TextView metricValue() { TextView v = text("—", 18, true); v.setTextColor(Color.WHITE); v.setSingleLine(true); return v; }
    private LinearLayout metric(String title, TextView value) { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); TextView t = text(title, 11, false); t.setTextColor(Color.rgb(191,219,254)); l.addView(t); l.addView(value, margins(-1,-2,0,4,0,0)); return l; }

    /**
     * A body that is not a JSON object is read as empty, so missing amounts reach ngn as
     * optDouble's NaN and headcount shows 0. On error the list falls back to its empty message
     * before the error is shown.
     */
    private void loadDashboard() {
        api.get("api/dashboard", new ApiClient.Callback() { @Override public void onSuccess(Object body, int status) {
            JSONObject data = body instanceof JSONObject ? (JSONObject)body : new JSONObject();
            balanceValue.setText(ngn(data.optDouble("salaryBalance"))); paidValue.setText(ngn(data.optDouble("paidAmount"))); netValue.setText(ngn(data.optDouble("netPay"))); staffValue.setText(String.valueOf(data.optInt("headcount")));
            // No latestPeriod gives "No payroll period", while a period without a name gives
            // "Latest payroll".
            JSONObject period=data.optJSONObject("latestPeriod"); chartCaption.setText(period==null?"No payroll period":period.optString("name","Latest payroll"));
            // The chart uses explicit 0 defaults, so a missing chart object draws four empty bars.
            JSONObject chartData=data.optJSONObject("chart"); if(chartData==null)chartData=new JSONObject(); chart.setValues(chartData.optDouble("payments",0),chartData.optDouble("taxes",0),chartData.optDouble("deductions",0),chartData.optDouble("contributions",0));
            renderActivities(data.optJSONArray("activities"));
        } @Override public void onError(String m, int s) { renderActivities(null); message("Dashboard: "+m); if(s==401)logout(); }});
    }

    private void renderActivities(JSONArray activities) {
        // Old rows are removed first so repeated refreshes replace the list instead of stacking
        // it; a null or empty array leaves one placeholder line.
        activityList.removeAllViews(); if(activities==null||activities.length()==0){activityList.addView(text("No payroll activity is available.",13,false));return;}
        // Non-object entries are skipped. An item counts as active only when the server flag is
        // true and its value is above zero, so {enabled: true, value: 0} still shows "Disabled in
        // settings", drawn grey at 55% opacity, and a tap explains that an administrator must
        // enable it. A missing value is NaN, which also fails the check.
        for(int i=0;i<activities.length();i++){JSONObject item=activities.optJSONObject(i);if(item==null)continue;double value=item.optDouble("value");boolean enabled=item.optBoolean("enabled")&&value>0;LinearLayout row=card();row.setOrientation(LinearLayout.HORIZONTAL);row.setGravity(android.view.Gravity.CENTER_VERTICAL);row.setPadding(dp(14),dp(10),dp(14),dp(10));TextView dot=text("●",18,true);dot.setTextColor(activityColor(item.optString("category")));row.addView(dot,margins(dp(22),-2,0,0,8,0));LinearLayout details=new LinearLayout(this);details.setOrientation(LinearLayout.VERTICAL);details.addView(text(item.optString("label"),14,true));TextView category=text(item.optString("category")+(enabled?" • Active":" • Disabled in settings"),10,false);category.setTextColor(enabled?GREEN:MUTED);details.addView(category);addWeighted(row,details);TextView amount=text(ngn(value),13,true);amount.setTextColor(enabled?NAVY:MUTED);row.addView(amount);row.setAlpha(enabled?1f:.55f);if(!enabled)row.setOnClickListener(v->message("A company administrator must enable and configure this item in payroll settings."));activityList.addView(row);}    }
    /**
     * Matching ignores case, and any other or empty category falls back to blue.
     */
    private int activityColor(String category) { if("Tax".equalsIgnoreCase(category)) return ORANGE; if("Deduction".equalsIgnoreCase(category)) return Color.rgb(239,68,68); if("Contribution".equalsIgnoreCase(category)) return GREEN; return BLUE; }

    private LinearLayout createBottomNavigation() { LinearLayout nav=row(); nav.setPadding(dp(2),dp(5),dp(2),dp(3)); nav.setBackgroundColor(Color.WHITE); nav.setElevation(dp(10));
        // Four items open other screens without finishing this one, so Back returns here and
        // onResume refreshes the figures; Account opens a menu instead.
        addWeighted(nav,navItem("Profile",android.R.drawable.ic_menu_edit,v->startActivity(new Intent(this,CompanyProfileActivity.class)))); addWeighted(nav,navItem("Staff",android.R.drawable.ic_menu_myplaces,v->startActivity(new Intent(this,EmployeesActivity.class)))); addWeighted(nav,navItem("Grades",android.R.drawable.ic_menu_sort_by_size,v->startActivity(new Intent(this,GradesActivity.class)))); addWeighted(nav,navItem("Payroll",android.R.drawable.ic_menu_send,v->startActivity(new Intent(this,PayrollActivity.class)))); addWeighted(nav,navItem("Account",android.R.drawable.ic_menu_manage,v->showAccountMenu())); return nav; }
    private TextView navItem(String title,int icon,View.OnClickListener listener){TextView item=text(title,10,true);item.setGravity(android.view.Gravity.CENTER);item.setTextColor(MUTED);item.setCompoundDrawablePadding(dp(2));item.setCompoundDrawablesWithIntrinsicBounds(0,icon,0,0);item.setOnClickListener(listener);return item;}

    /**
     * The switch is checked only for "Live" in any case. The status colour is green whenever
     * canTransfer is true, orange for Test and blue otherwise; for example, mode "live" with
     * canTransfer false shows "LIVE • Setup required" in blue with the switch on.
     */
    private void loadEnvironment(){api.get("api/providus/environment",new ApiClient.Callback(){@Override public void onSuccess(Object body,int status){JSONObject data=body instanceof JSONObject?(JSONObject)body:new JSONObject();String mode=data.optString("mode","Unknown");currentMode=mode;String ready=data.optBoolean("canTransfer")?"Ready":"Setup required";environment.setText(mode.toUpperCase(java.util.Locale.ROOT)+" • "+ready);syncingEnvironment=true;environmentSwitch.setChecked("Live".equalsIgnoreCase(mode));syncingEnvironment=false;environment.setTextColor(data.optBoolean("canTransfer")?GREEN:"Test".equalsIgnoreCase(mode)?ORANGE:BLUE);}    @Override public void onError(String m,int s){environment.setText("Unavailable • "+m);environment.setTextColor(Color.rgb(220,38,38));if(s==401)logout();}});}    
    /**
     * Cancel, Back or an outside tap puts the switch back to the server's mode, because the toggle
     * moved before the user confirmed.
     */
    private void confirmMode(String mode){String warning="Live".equals(mode)?"LIVE mode can move real money after activation. Confirm that production Providus credentials and the company account are ready.":"TEST mode uses the tenant's sandbox configuration and does not represent a production transfer.";new AlertDialog.Builder(this).setTitle("Switch to "+mode.toUpperCase(java.util.Locale.ROOT)+"?").setMessage(warning).setNegativeButton("Cancel",(d,w)->restoreEnvironmentSwitch()).setOnCancelListener(d->restoreEnvironmentSwitch()).setPositiveButton("Switch",(d,w)->setMode(mode)).show();}    
    /**
     * Puts the switch back to currentMode under the sync flag, so restoring it does not reopen the
     * confirmation dialog.
     */
    private void restoreEnvironmentSwitch(){syncingEnvironment=true;environmentSwitch.setChecked("Live".equalsIgnoreCase(currentMode));syncingEnvironment=false;}
    /**
     * Success does not change currentMode here; the follow-up loadEnvironment reads the mode back
     * from the server and updates the text and switch. On failure the switch goes back to the last
     * reported mode.
     */
    private void setMode(String mode){JSONObject body=new JSONObject();try{body.put("mode",mode);}catch(Exception ignored){}loading(true);api.post("api/providus/environment/mode",body,new ApiClient.Callback(){@Override public void onSuccess(Object data,int status){loading(false);message("Providus mode changed to "+mode+". Activate it before transfers.");loadEnvironment();}@Override public void onError(String m,int s){loading(false);restoreEnvironmentSwitch();message(m);}});}    
    /**
     * Sends an empty JSON body, and reloads the environment after both success and failure so the
     * status line reflects what the server now holds.
     */
    private void activateEnvironment(){new AlertDialog.Builder(this).setTitle("Activate payment environment?").setMessage("CarePayroll will validate the selected tenant credentials and account before enabling salary transfers.").setNegativeButton("Cancel",null).setPositiveButton("Activate",(d,w)->{loading(true);api.post("api/providus/environment/activate",new JSONObject(),new ApiClient.Callback(){@Override public void onSuccess(Object data,int status){loading(false);message("Payment environment activated.");loadEnvironment();}@Override public void onError(String m,int s){loading(false);message(m);loadEnvironment();}});}).show();}    
    /**
     * Choice 0 is the password form; the only other entry, Log out, asks for a second confirmation
     * before signing out.
     */
    private void showAccountMenu(){new AlertDialog.Builder(this).setTitle("Account").setItems(new String[]{"Change password","Log out"},(dialog,choice)->{if(choice==0)showChangePassword();else new AlertDialog.Builder(this).setTitle("Log out?").setMessage("The encrypted bearer token will be removed from this device.").setNegativeButton("Cancel",null).setPositiveButton("Log out",(d,w)->logout()).show();}).show();}    
    /**
     * The Change password button gets its listener only after the dialog is shown, so a failed
     * check keeps the dialog open. The success dialog cannot be cancelled, so its only way out is
     * signing in again.
     */
    private void showChangePassword(){LinearLayout form=new LinearLayout(this);form.setOrientation(LinearLayout.VERTICAL);form.setPadding(dp(20),dp(4),dp(20),0);EditText current=field("Current password");current.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);EditText next=field("New password (minimum 12 characters)");next.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);EditText confirm=field("Confirm new password");confirm.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);form.addView(current);form.addView(next);form.addView(confirm);AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Change password").setMessage("After the change, CarePayroll sends security notices to the registered email and company SMS contact, then signs this device out.").setView(form).setNegativeButton("Cancel",null).setPositiveButton("Change password",null).create();dialog.setOnShowListener(shown->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{String currentPassword=required(current,"Current password"),newPassword=required(next,"New password"),confirmation=required(confirm,"Password confirmation");if(currentPassword.isEmpty()||newPassword.isEmpty()||confirmation.isEmpty())return;if(newPassword.length()<12){next.setError("Use at least 12 characters");return;}if(!newPassword.equals(confirmation)){confirm.setError("Passwords do not match");return;}JSONObject body=new JSONObject();try{body.put("currentPassword",currentPassword).put("newPassword",newPassword);}catch(Exception ignored){}loading(true);api.post("api/auth/change-password",body,new ApiClient.Callback(){@Override public void onSuccess(Object data,int status){loading(false);dialog.dismiss();JSONObject result=data instanceof JSONObject?(JSONObject)data:new JSONObject();new AlertDialog.Builder(MainActivity.this).setTitle("Password changed").setMessage(result.optString("message","Password changed. Sign in again.")).setCancelable(false).setPositiveButton("Sign in",(d,w)->logout()).show();}@Override public void onError(String m,int s){loading(false);message(m);}});}));dialog.show();}    
    /**
     * The session is cleared before LoginActivity starts, and finish() closes this screen so Back
     * cannot return to the dashboard.
     */
    private void logout(){session.clear();startActivity(new Intent(this,LoginActivity.class));finish();}
}
