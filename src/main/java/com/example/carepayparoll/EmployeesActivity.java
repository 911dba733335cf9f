/*
 * Android screen for staff records that are fetched from a REST API. It lists and filters them,
 * and offers dialogs to add or edit staff, create departments and set each person's incentive,
 * bonus and commission. loadAll runs four GETs in a fixed chain (departments, salary grades, pay
 * components, then employees), and each success starts the next. The four lists kept as fields are
 * shared by render, the staff form's spinners and the compensation save. Compensation saving sends
 * its three items one request at a time, each started from the previous callback, so any failure
 * stops the rest.
 */
package com.example.carepayparoll;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EmployeesActivity extends BaseActivity {

    /**
     * Filled only by loadEmployees and read by render; the search filter never changes it, it only
     * skips items while drawing.
     */
    private final List<JSONObject> employees = new ArrayList<>();
    /**
     * Backs the department spinner by position: labels builds spinner entries in list order, so
     * spinner index i is list element i.
     */
    private final List<JSONObject> departments = new ArrayList<>();
    /**
     * Backs the grade spinner the same way; the staff form also reads element 0 as the default
     * salary for a new record.
     */
    private final List<JSONObject> grades = new ArrayList<>();
    /**
     * Pay-component templates looked up by code; the compensation save appends templates it
     * creates so later lookups find them without a reload.
     */
    private final List<JSONObject> payComponents = new ArrayList<>();
    private EditText search;
    private LinearLayout list;
    /**
     * onCreate already calls loadAll, and onResume runs right after onCreate, so the first resume
     * is skipped to avoid fetching everything twice; later resumes, such as returning from the
     * grades screen, refetch.
     */
    private boolean firstResume = true;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        createPage("Staff", "Tenant employee records and salary-grade assignments");
        LinearLayout tools = row();
        Button depts = button("Departments");
        depts.setOnClickListener(v -> showDepartmentForm());
        Button salaryGrades = button("Salary grades");
        salaryGrades.setOnClickListener(v -> startActivity(new Intent(this, GradesActivity.class)));
        addWeighted(tools, depts);
        addWeighted(tools, salaryGrades);
        page.addView(tools);
        Button add = primaryButton("Add staff");
        add.setOnClickListener(v -> showForm(null));
        page.addView(add);
        search = field("Search by name, staff number or phone");
        // Filtering happens in memory over the last fetched employees, so each keystroke redraws
        // without any network call.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int c, int after) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { render(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        page.addView(search);
        // list must exist before loadAll, because render returns early while it is null.
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); page.addView(list);
        loadAll();
    }

    @Override protected void onResume() {
        super.onResume();
        if (firstResume) { firstResume = false; return; }
        // Reloads so grades edited on the other screen show up in the staff form.
        if (list != null) loadAll();
    }

    /**
     * The order matters: the staff form refuses to open while departments or grades are empty, and
     * employees are drawn last once the lookup lists are ready. loading(false) is reached on every
     * error and on the final success.
     */
    private void loadAll() {
        loading(true);
        // An error at any step ends the chain, so the lists that come after it keep their previous
        // contents.
        api.get("api/departments", new ApiClient.Callback() {
            @Override public void onSuccess(Object value, int code) {
                departments.clear(); addObjects(value, departments); loadGrades();
            }
            @Override public void onError(String message, int code) { loading(false); message(message); }
        });
    }

    private void loadGrades() {
        api.get("api/payment-structures", new ApiClient.Callback() {
            @Override public void onSuccess(Object value, int code) {
                grades.clear(); addObjects(value, grades); loadPayComponents();
            }
            @Override public void onError(String message, int code) { loading(false); message(message); }
        });
    }

    private void loadPayComponents() {
        api.get("api/pay-components", new ApiClient.Callback() {
            @Override public void onSuccess(Object value, int code) {
                payComponents.clear(); addObjects(value, payComponents); loadEmployees();
            }
            @Override public void onError(String message, int code) { loading(false); message(message); }
        });
    }

    private void loadEmployees() {
        // Only the first page of up to 200 records is requested.
        api.get("api/employees?page=1&pageSize=200", new ApiClient.Callback() {
            @Override public void onSuccess(Object value, int code) {
                loading(false); employees.clear();
                // Accepts either a paged object with an "items" array or a bare array; addObjects
                // ignores anything else, leaving the list empty.
                if (value instanceof JSONObject) {
                    addObjects(((JSONObject) value).optJSONArray("items"), employees);
                } else addObjects(value, employees);
                render();
            }
            @Override public void onError(String message, int code) { loading(false); message(message); }
        });
    }

    private void render() {
        if (list == null) return;
        list.removeAllViews();
        // A trimmed, lower-cased query; an empty query shows every record.
        String query = search == null ? "" : search.getText().toString().trim().toLowerCase(Locale.US);
        int shown = 0;
        for (JSONObject item : employees) {
            // Missing parts come back from optString as empty text, so the gaps are collapsed:
            // first "Ada", empty middle, last "Obi" gives "Ada  Obi", then "Ada Obi".
            String name = (item.optString("firstName") + " " + item.optString("middleName") + " " + item.optString("lastName")).replaceAll("\\s+", " ").trim();
            String haystack = (name + " " + item.optString("employeeNumber") + " " + item.optString("phone")).toLowerCase(Locale.US);
            // Substring match over name, staff number and phone together, so "ada obi" matches the
            // collapsed name above.
            if (!query.isEmpty() && !haystack.contains(query)) continue;
            shown++;
            LinearLayout box = card();
            box.addView(text(name, 18, true));
            box.addView(text(item.optString("employeeNumber") + " • " + item.optString("jobTitle"), 14, false));
            // Records without a status are shown as Active.
            box.addView(text(ngn(item.optDouble("baseSalary")) + " monthly • " + item.optString("status", "Active"), 15, true));
            // Only the last four digits of the account number are shown in the list.
            box.addView(text(item.optString("bankName") + " • " + mask(item.optString("bankAccountNumber")), 13, false));
            Button edit = button("Edit staff");
            // Each card's lambdas capture that card's own record.
            edit.setOnClickListener(v -> showForm(item));
            Button compensation = button("Incentive / bonus / commission");
            compensation.setOnClickListener(v -> loadIndividualCompensation(item));
            LinearLayout actions = row(); addWeighted(actions, edit); addWeighted(actions, compensation); box.addView(actions);
            list.addView(box);
        }
        // The same message appears when records exist but none match the search.
        if (shown == 0) list.addView(text("No staff records found.", 15, false));
    }

    private void showForm(JSONObject current) {
        // Both checks are needed because Save reads departments and grades at the spinner
        // positions; an empty list would leave nothing selected to index.
        if (departments.isEmpty()) { message("No department exists. Tap Departments to create one before adding staff."); return; }
        if (grades.isEmpty()) { message("No salary grade exists. Tap Salary grades to create one before adding staff."); return; }
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(18),dp(4),dp(18),dp(4));
        EditText num = field("Staff number *"), first = field("First name *"), mid = field("Middle name"), last = field("Last name *");
        EditText email = field("Email"), phone = field("Phone"), hire = field("Hire date (YYYY-MM-DD) *"), bank = field("Bank name");
        EditText code = field("Bank code"), account = field("Bank account number"), tax = field("Tax identifier"), pension = field("Pension identifier");
        EditText baseSalaryInput = moneyField("Monthly base salary *");
        Spinner department = spinner(labels(departments, "name")); Spinner grade = spinner(labels(grades, "gradeName"));
        Spinner status = spinner(new String[]{"Active", "Suspended", "Terminated"});
        if (current != null) {
            num.setText(current.optString("employeeNumber")); first.setText(current.optString("firstName")); mid.setText(current.optString("middleName"));
            last.setText(current.optString("lastName")); email.setText(current.optString("email")); phone.setText(current.optString("phone"));
            hire.setText(dateOnly(current.optString("hireDate"))); bank.setText(current.optString("bankName")); code.setText(current.optString("bankCode"));
            account.setText(current.optString("bankAccountNumber")); tax.setText(current.optString("taxIdentifier")); pension.setText(current.optString("pensionIdentifier"));
            baseSalaryInput.setText(String.valueOf(current.optDouble("baseSalary", 0)));
            // The grade is found by matching the stored jobTitle against grade names, since Save
            // writes the grade name into jobTitle; with no match the spinner stays on the first
            // grade.
            selectId(department, departments, current.optInt("departmentId")); selectText(grade, labels(grades, "gradeName"), current.optString("jobTitle"));
            selectText(status, new String[]{"Active","Suspended","Terminated"}, current.optString("status"));
        } else { hire.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())); baseSalaryInput.setText(String.valueOf(grades.get(0).optDouble("basicSalary", 0))); }
        box.addView(num); box.addView(first); box.addView(mid); box.addView(last); box.addView(email); box.addView(phone);
        box.addView(text("Department", 13, true)); box.addView(department); box.addView(text("Salary grade", 13, true)); box.addView(grade);
        box.addView(text("The grade supplies allowances and deductions. You may set this staff member's actual monthly base salary below.", 12, false));
        box.addView(baseSalaryInput);
        box.addView(hire); box.addView(bank); box.addView(code); box.addView(account); box.addView(tax); box.addView(pension);
        // The status spinner is shown only when editing; for a new record it stays on Active at
        // position 0 and is still sent in the body.
        if (current != null) { box.addView(text("Employment status", 13, true)); box.addView(status); }
        ScrollView scroll = new ScrollView(this); scroll.addView(box);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(current == null ? "Add staff" : "Edit staff").setView(scroll)
                .setNegativeButton("Cancel", null).setPositiveButton("Save", null).create();
        // Setting the click listener on the shown dialog's button replaces AlertDialog's
        // auto-dismiss, so a failed check returns and the dialog and its entries stay open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String empNum = required(num, "Staff number"), firstName = required(first, "First name"), lastName = required(last, "Last name"), hireDate = required(hire, "Hire date");
            double baseSalary = number(baseSalaryInput);
            if (empNum.isEmpty() || firstName.isEmpty() || lastName.isEmpty() || hireDate.isEmpty()) return;
            // Zero or a negative salary is rejected here, before any request is sent.
            if (baseSalary <= 0) { baseSalaryInput.setError("Monthly base salary must be greater than zero"); return; }
            // Spinner positions index the grade and department lists directly, which holds because
            // both spinners were built from those lists in order.
            JSONObject selectedGrade = grades.get(grade.getSelectedItemPosition()); JSONObject body = new JSONObject();
            try {
                body.put("departmentId", departments.get(department.getSelectedItemPosition()).optInt("id")).put("employeeNumber", empNum)
                    .put("firstName", firstName).put("middleName", mid.getText().toString().trim()).put("lastName", lastName)
                    .put("email", email.getText().toString().trim()).put("phone", phone.getText().toString().trim())
                    .put("jobTitle", selectedGrade.optString("gradeName")).put("hireDate", hireDate)
                    .put("status", status.getSelectedItem().toString()).put("baseSalary", baseSalary)
                    .put("bankName", bank.getText().toString().trim()).put("bankCode", code.getText().toString().trim())
                    .put("bankAccountNumber", account.getText().toString().trim()).put("taxIdentifier", tax.getText().toString().trim())
                    .put("pensionIdentifier", pension.getText().toString().trim());
            } catch (Exception ignored) {}
            // A new record always gets the grade applied; an edit does so only when the grade name
            // changed, compared ignoring case, so "Grade A" against "grade a" skips the extra
            // call.
            boolean assignGrade = current == null || !selectedGrade.optString("gradeName").equalsIgnoreCase(current.optString("jobTitle"));
            saveEmployee(current, body, selectedGrade.optInt("id"), assignGrade, dialog);
        }));
        dialog.show();
    }

    /**
     * On success the dialog closes; on a failure to save it stays open so the entries are kept. Once
     * the record is stored it closes even if grade assignment fails, so Save can't post it again.
     */
    private void saveEmployee(JSONObject existing, JSONObject body, int gradeId, boolean applyGrade, AlertDialog dialog) {
        // A create takes the new id from the response body, and an update reuses the id already
        // held, so the grade call has an id in both cases.
        loading(true);
        ApiClient.Callback callback = new ApiClient.Callback() {
            @Override public void onSuccess(Object value, int code) {
                JSONObject saved = value instanceof JSONObject ? (JSONObject) value : new JSONObject();
                int id = existing == null ? saved.optInt("id") : existing.optInt("id");
                if (!applyGrade) {
                    loading(false); dialog.dismiss(); message("Staff record saved."); loadEmployees(); return;
                }
                JSONObject grade = new JSONObject();
                // Sends the entered base salary with the grade id as baseSalaryOverride.
                try { grade.put("structureId", gradeId).put("baseSalaryOverride", body.optDouble("baseSalary")); } catch (Exception ignored) {}
                api.post("api/employees/" + id + "/apply-structure", grade, new ApiClient.Callback() {
                    @Override public void onSuccess(Object ignored, int ignoredCode) { loading(false); dialog.dismiss(); message("Staff record saved."); loadEmployees(); }
                    @Override public void onError(String applyMessage, int applyCode) { loading(false); dialog.dismiss(); message("Staff saved, but grade assignment failed: " + applyMessage); loadEmployees(); }
                });
            }
            @Override public void onError(String message, int code) { loading(false); message(message); }
        };
        // A null existing record means a create by POST; otherwise the record is replaced by PUT
        // at its id.
        if (existing == null) api.post("api/employees", body, callback);
        else api.put("api/employees/" + existing.optInt("id"), body, callback);
    }

    private void showDepartmentForm() {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(18), 0, dp(18), 0);
        EditText code = field("Department code *"), name = field("Department name *"), centre = field("Cost centre");
        box.addView(code); box.addView(name); box.addView(centre);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Create department").setView(box)
                .setNegativeButton("Cancel", null).setPositiveButton("Save", null).create();
        // The same onShowListener pattern as the staff form keeps the dialog open when a required
        // field is empty.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String departmentCode = required(code, "Department code"), departmentName = required(name, "Department name");
            if (departmentCode.isEmpty() || departmentName.isEmpty()) return;
            JSONObject body = new JSONObject();
            // The code is stored upper-cased, so "hr" is saved as "HR"; the cost centre is
            // optional and may be sent empty.
            try { body.put("code", departmentCode.toUpperCase(Locale.US)).put("name", departmentName).put("costCenter", centre.getText().toString().trim()); }
            catch (Exception ignored) {}
            loading(true);
            api.post("api/departments", body, new ApiClient.Callback() {
                // Reloads all four lists, not only departments, so the new department appears in
                // the staff form spinner.
                @Override public void onSuccess(Object value, int code) { loading(false); dialog.dismiss(); message("Department created."); loadAll(); }
                @Override public void onError(String message, int code) { loading(false); message(message); }
            });
        }));
        dialog.show();
    }

    /**
     * Individual compensation is stored as an assignment against a general
     * pay-component template. The template's default amount remains 0, while
     * every amount entered here applies only to the selected employee.
     */
    private void loadIndividualCompensation(JSONObject employee) {
        loading(true);
        api.get("api/employees/" + employee.optInt("id") + "/pay-components", new ApiClient.Callback() {
            @Override public void onSuccess(Object value, int code) {
                loading(false);
                // A response that is not an array is treated as having no assignments, so all
                // three fields open at 0.
                JSONArray assignments = value instanceof JSONArray ? (JSONArray) value : new JSONArray();
                showIndividualCompensation(employee, assignments);
            }
            @Override public void onError(String message, int code) { loading(false); message(message); }
        });
    }

    private void showIndividualCompensation(JSONObject employee, JSONArray assignments) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(18), 0, dp(18), 0);
        box.addView(text("These amounts apply only to this staff member. Enter 0 to remove an individual component.", 13, false));
        EditText incentive = moneyField("Individual incentive"), bonus = moneyField("Individual bonus"), commission = moneyField("Individual commission");
        // Each field is pre-filled with the employee's current amount for that code, or "0.0" when
        // nothing is assigned.
        incentive.setText(componentAmount(assignments, "INCENTIVE")); bonus.setText(componentAmount(assignments, "BONUS")); commission.setText(componentAmount(assignments, "COMMISSION"));
        box.addView(incentive); box.addView(bonus); box.addView(commission);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Compensation - " + employee.optString("firstName") + " " + employee.optString("lastName"))
                .setView(box).setNegativeButton("Cancel", null).setPositiveButton("Save", null).create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // values, codes and names line up by index, and that order sets the order of the
            // requests.
            double[] values = {number(incentive), number(bonus), number(commission)};
            String[] codes = new String[]{"INCENTIVE", "BONUS", "COMMISSION"};
            String[] names = new String[]{"Individual Incentive", "Individual Bonus", "Individual Commission"};
            loading(true);
            // Starts the chain at index 0; each finished item starts the next.
            saveCompensationItem(employee.optInt("id"), codes, names, values, 0, assignments, dialog);
        }));
        dialog.show();
    }

    /**
     * Handles item index, then calls itself with index + 1 from the request callback, so the
     * requests never overlap. On error the chain stops and the dialog stays open; items already
     * saved stay saved.
     */
    private void saveCompensationItem(int employeeId, String[] codes, String[] names, double[] values, int index, JSONArray assignments, AlertDialog dialog) {
        // Base case: all three items are done, so loading is cleared and the dialog closes.
        if (index >= codes.length) { loading(false); dialog.dismiss(); message("Individual compensation saved."); return; }
        JSONObject assignment = assignmentFor(assignments, codes[index]);
        JSONObject assigned = assignment == null ? null : assignment.optJSONObject("assignment");
        JSONObject component = payComponentFor(codes[index]);
        // Zero or a negative amount means removal: an existing assignment is deleted, and when
        // none exists the item is skipped.
        if (values[index] <= 0) {
            int assignmentId = assigned != null ? assigned.optInt("id") : 0;
            if (assignmentId <= 0) { saveCompensationItem(employeeId, codes, names, values, index + 1, assignments, dialog); return; }
            api.delete("api/employees/" + employeeId + "/pay-components/" + assignmentId, new ApiClient.Callback() {
                @Override public void onSuccess(Object ignored, int code) { saveCompensationItem(employeeId, codes, names, values, index + 1, assignments, dialog); }
                @Override public void onError(String message, int code) { loading(false); EmployeesActivity.this.message(message); }
            });
            return;
        }
        // With no template for this code, one is created with defaultAmount 0 and added to
        // payComponents, so the amount lives only on the employee's assignment.
        if (component == null) {
            JSONObject body = new JSONObject();
            try {
                body.put("code", codes[index]).put("name", names[index]).put("type", "Earning")
                    .put("calculationType", "FixedAmount").put("defaultAmount", 0).put("rate", 100)
                    .put("isTaxable", true).put("isPensionable", false).put("isActive", true);
            } catch (Exception ignored) {}
            api.post("api/pay-components", body, new ApiClient.Callback() {
                @Override public void onSuccess(Object value, int code) {
                    JSONObject created = value instanceof JSONObject ? (JSONObject) value : new JSONObject(); payComponents.add(created);
                    assignCompensation(employeeId, created.optInt("id"), values[index], codes, names, values, index, assignments, dialog);
                }
                @Override public void onError(String message, int code) { loading(false); EmployeesActivity.this.message(message); }
            });
            return;
        }
        // A known template goes straight to assigning the entered amount to this employee.
        assignCompensation(employeeId, component.optInt("id"), values[index], codes, names, values, index, assignments, dialog);
    }

    private void assignCompensation(int employeeId, int componentId, double amount, String[] codes, String[] names, double[] values, int index, JSONArray assignments, AlertDialog dialog) {
        // An id of 0 or less means the template could not be resolved, for example when the create
        // response had no id, so the chain stops here with a message.
        if (componentId <= 0) { loading(false); message("Unable to resolve " + codes[index] + " component."); return; }
        JSONObject body = new JSONObject();
        // Each assignment carries the entered amount, a rate of 100 and an active flag.
        try { body.put("employeeId", employeeId).put("payComponentId", componentId).put("amount", amount).put("rate", 100).put("isActive", true); }
        catch (Exception ignored) {}
        api.post("api/employees/" + employeeId + "/pay-components", body, new ApiClient.Callback() {
            @Override public void onSuccess(Object ignored, int code) { saveCompensationItem(employeeId, codes, names, values, index + 1, assignments, dialog); }
            @Override public void onError(String message, int code) { loading(false); EmployeesActivity.this.message(message); }
        });
    }

    private JSONObject payComponentFor(String code) {
        // Matches codes ignoring case and returns the first match, or null when none matches.
        for (JSONObject item : payComponents) if (code.equalsIgnoreCase(item.optString("code"))) return item;
        return null;
    }

    /**
     * Each assignment item is expected to hold a "component" object with a code and an
     * "assignment" object with an id and amount; items missing either are skipped.
     */
    private static JSONObject assignmentFor(JSONArray assignments, String code) {
        for (int i = 0; i < assignments.length(); i++) {
            JSONObject item = assignments.optJSONObject(i); JSONObject component = item == null ? null : item.optJSONObject("component");
            if (component != null && code.equalsIgnoreCase(component.optString("code"))) return item;
        }
        return null;
    }

    private static String componentAmount(JSONArray assignments, String code) {
        JSONObject item = assignmentFor(assignments, code); JSONObject assignment = item == null ? null : item.optJSONObject("assignment");
        // The 0 is promoted to double in the ternary, so String.valueOf gives "0.0" when there is
        // no assignment, or for example "1500.0" when there is.
        return String.valueOf(assignment == null ? 0 : assignment.optDouble("amount", 0));
    }

    /**
     * A minimum height of 48dp keeps each spinner a usable touch target inside the dialogs.
     */
    private Spinner spinner(String[] values) { Spinner spinner = new Spinner(this); spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values)); spinner.setMinimumHeight(dp(48)); return spinner; }
    /**
     * Appends without clearing, which is why callers clear first; non-array values and non-object
     * elements are skipped.
     */
    private static void addObjects(Object value, List<JSONObject> target) { if (value instanceof JSONArray) { JSONArray array = (JSONArray) value; for (int i = 0; i < array.length(); i++) { JSONObject object = array.optJSONObject(i); if (object != null) target.add(object); } } }
    /**
     * Labels follow the source list order, which is what lets a spinner position index the list.
     */
    private static String[] labels(List<JSONObject> source, String field) { String[] values = new String[source.size()]; for (int i = 0; i < source.size(); i++) values[i] = source.get(i).optString(field); return values; }
    /**
     * With no matching id, the spinner keeps its current selection.
     */
    private static void selectId(Spinner spinner, List<JSONObject> source, int id) { for (int i = 0; i < source.size(); i++) if (source.get(i).optInt("id") == id) { spinner.setSelection(i); return; } }
    /**
     * Compares ignoring case; with no match the current selection stays.
     */
    private static void selectText(Spinner spinner, String[] values, String expected) { for (int i = 0; i < values.length; i++) if (values[i].equalsIgnoreCase(expected)) { spinner.setSelection(i); return; } }
    /**
     * Keeps the first ten characters, the YYYY-MM-DD part of a longer timestamp; null or shorter
     * text is returned unchanged.
     */
    private static String dateOnly(String value) { return value != null && value.length() >= 10 ? value.substring(0, 10) : value; }
    /**
     * Shows six dots and the last four characters, so "12345678" becomes "••••••5678"; values
     * shorter than four characters are shown unmasked.
     */
    private static String mask(String value) { return value != null && value.length() >= 4 ? "••••••" + value.substring(value.length() - 4) : value; }
}
