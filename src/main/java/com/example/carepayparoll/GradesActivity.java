/*
 * Lists, creates, edits and deletes salary grades kept on the server under api/payment-structures,
 * and draws each grade as a card showing its pay figures. onCreate builds the page and calls load.
 * load fetches the grades into the grades list and then calls render, which rebuilds the card
 * column from that list. A successful save or delete calls load again, so the list is refreshed
 * from the server rather than patched in place. showForm handles both add and edit, and picks POST
 * or PUT by whether a grade object was passed in.
 */
package com.example.carepayparoll;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GradesActivity extends BaseActivity {
    /**
     * Vertical container that holds only the grade cards. It is kept apart from page so render can
     * clear it without removing the Add button above it.
     */
    private LinearLayout list;
    /**
     * Grades from the last successful fetch, kept as raw JSON objects. render reads them, and the
     * Edit and Delete handlers hold references to entries in this list.
     */
    private final List<JSONObject> grades = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createPage("Salary grades", "Reusable tenant pay structures—no placeholder salary values");
        Button add = primaryButton("Add grade");
        // Passing null puts the shared form into add mode.
        add.setOnClickListener(v -> showForm(null));
        page.addView(add);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        page.addView(list);
        load();
    }

    private void load() {
        loading(true);
        api.get("api/payment-structures", new ApiClient.Callback() {
            @Override public void onSuccess(Object data, int code) {
                // The list is cleared before parsing. A response that is not an array, or that
                // holds no objects, therefore leaves it empty, and render shows the empty-state
                // text instead of stale grades.
                loading(false); grades.clear();
                if (data instanceof JSONArray) {
                    JSONArray array = (JSONArray) data;
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.optJSONObject(i);
                        // Array entries that are not JSON objects are skipped instead of failing
                        // the whole load.
                        if (object != null) grades.add(object);
                    }
                }
                render();
            }
            // On failure the grades list and the cards stay as they were, and only the message is
            // shown.
            @Override public void onError(String message, int code) { loading(false); message(message); }
        });
    }

    private void render() {
        // Everything is rebuilt from grades on each call, so render must run after any change to
        // that list.
        list.removeAllViews();
        if (grades.isEmpty()) {
            list.addView(text("No salary grades have been created.", 15, false));
            return;
        }
        for (JSONObject grade : grades) {
            LinearLayout card = card();
            card.addView(text(grade.optString("gradeName"), 18, true));
            card.addView(text("Basic " + ngn(grade.optDouble("basicSalary")) + " • Net " + ngn(grade.optDouble("netSalary")), 15, true));
            // The card shows basic, net, incentive, bonus and deduction only. Tax rate, commission
            // and the birthday and child-birth payments appear only in the edit form.
            card.addView(text("Incentive " + ngn(grade.optDouble("incentive")) + " • Bonus " + ngn(grade.optDouble("bonus"))
                + " • Deduction " + ngn(grade.optDouble("deduction")), 13, false));
            LinearLayout actions = row();
            Button edit = button("Edit");
            Button delete = dangerButton("Delete");
            // Each listener captures the grade of its own loop pass, so Edit and Delete act on the
            // card they sit in.
            edit.setOnClickListener(v -> showForm(grade));
            delete.setOnClickListener(v -> confirmDelete(grade));
            addWeighted(actions, edit);
            addWeighted(actions, delete);
            card.addView(actions);
            list.addView(card);
        }
    }

    /**
     * existing is null in add mode. Otherwise the fields are prefilled from it and Save sends a
     * PUT to that grade's id.
     */
    private void showForm(JSONObject existing) {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(18), 0, dp(18), 0);
        EditText name = field("Grade name *");
        EditText basic = moneyField("Basic salary");
        EditText net = moneyField("Net salary");
        EditText incentive = moneyField("Incentive");
        // Tax rate reuses the money input but is read as a percentage, and the save handler checks
        // that it lies between 0 and 100.
        EditText taxRate = moneyField("Tax rate (%)");
        EditText bonus = moneyField("Bonus");
        EditText commission = moneyField("Commission");
        EditText birthday = moneyField("Birthday payment");
        EditText childBirth = moneyField("Child-birth payment");
        EditText deduction = moneyField("Deduction");
        for (EditText e : new EditText[] {name, basic, net, incentive, taxRate, bonus, commission, birthday, childBirth, deduction}) form.addView(e);
        if (existing != null) {
            // Numbers are prefilled through decimal, so an absent key shows 0.0 and a stored 50000
            // shows as 50000.0.
            name.setText(existing.optString("gradeName")); basic.setText(decimal(existing, "basicSalary"));
            net.setText(decimal(existing, "netSalary")); incentive.setText(decimal(existing, "incentive"));
            taxRate.setText(decimal(existing, "taxRate")); bonus.setText(decimal(existing, "bonus"));
            commission.setText(decimal(existing, "commission")); birthday.setText(decimal(existing, "birthdayPayment"));
            childBirth.setText(decimal(existing, "childBirthPayment")); deduction.setText(decimal(existing, "deduction"));
        }
        ScrollView scroller = new ScrollView(this);
        scroller.addView(form);
        // Save gets a null listener here, and its real handler is attached once the dialog is
        // shown. A handler set through the builder would close the dialog even when validation
        // fails.
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(existing == null ? "Add salary grade" : "Edit salary grade")
            .setView(scroller).setNegativeButton("Cancel", null).setPositiveButton("Save", null).create();
        // getButton only returns the button after the dialog has been shown, which is why the
        // click handler is attached inside onShowListener.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String gradeName = required(name, "Grade name");
            // An empty name stops the save and leaves the dialog open for correction.
            if (gradeName.isEmpty()) return;
            double basicSalary = number(basic);
            double taxValue = number(taxRate);
            // The checks run in order and stop at the first failure. A basic of 0 is rejected
            // before the tax rate is looked at, and a tax rate of 150 is rejected even when the
            // basic is valid. Net salary and the other amounts have no range check here.
            if (basicSalary <= 0) { basic.setError("Basic salary must be greater than zero"); return; }
            if (taxValue < 0 || taxValue > 100) { taxRate.setError("Tax rate must be between 0 and 100"); return; }
            JSONObject payload = new JSONObject();
            try {
                payload.put("gradeName", gradeName).put("basicSalary", basicSalary).put("netSalary", number(net))
                    .put("incentive", number(incentive)).put("taxRate", number(taxRate)).put("bonus", number(bonus))
                    .put("commission", number(commission)).put("birthdayPayment", number(birthday))
                    .put("childBirthPayment", number(childBirth)).put("deduction", number(deduction));
            } catch (Exception ignored) { }
            loading(true);
            ApiClient.Callback callback = new ApiClient.Callback() {
                // The dialog closes only on success. On error it stays open with the entered
                // values.
                @Override public void onSuccess(Object data, int code) { loading(false); dialog.dismiss(); message("Salary grade saved."); load(); }
                @Override public void onError(String message, int code) { loading(false); message(message); }
            };
            // A new grade is POSTed to the collection, while an edit is PUT to
            // api/payment-structures/{id} using the id of the grade being edited.
            if (existing == null) api.post("api/payment-structures", payload, callback);
            else api.put("api/payment-structures/" + existing.optInt("id"), payload, callback);
        }));
        dialog.show();
    }

    private void confirmDelete(JSONObject grade) {
        // The title reads the name from the grade object that the card captured.
        new AlertDialog.Builder(this).setTitle("Delete " + grade.optString("gradeName") + "?")
            .setMessage("Existing staff records are not deleted. Confirm that this grade is no longer required.")
            .setNegativeButton("Cancel", null).setPositiveButton("Delete", (d,w) -> {
                loading(true);
                // Deletion uses a separate path ending in /delete with the grade's id, and reloads
                // the list on success.
                api.delete("api/payment-structures/" + grade.optInt("id") + "/delete", new ApiClient.Callback() {
                    @Override public void onSuccess(Object data, int code) { loading(false); message("Grade deleted."); load(); }
                    @Override public void onError(String message, int code) { loading(false); message(message); }
                });
            }).show();
    }

    /**
     * Returns the value as text for prefilling a field. A missing or non-numeric key becomes 0.0
     * because of the 0 fallback.
     */
    private static String decimal(JSONObject object, String key) { return String.valueOf(object.optDouble(key, 0)); }
}
