/*
 * Exercises the staff and grade screens opened from the dashboard: list search, departments,
 * adding and editing staff with a grade, the checks that block the staff form, per-employee
 * incentive and bonus, and grade add, edit and delete. Tests seed through the API, drive dialogs
 * by field label, then read results back through the API as well as from the screen. A screen
 * opened before an API change is opened again before it is expected to show that change.
 */
package com.example.carepayparoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class StaffTest extends AppTestBase {
    /**
     * The label used to find the search field; it must match the app's text exactly.
     */
    static final String SEARCH = "Search by name, staff number or phone";

    /**
     * Reads one employee from a single 200-row page, so the index follows the server's list order:
     * 0 and 1 are the seeded pair, 2 the employee a test adds.
     */
    JSONObject employee(int index) throws Exception { return apiObject("GET", "api/employees?page=1&pageSize=200", null).getJSONArray("items").getJSONObject(index); }

    @Test public void staffListSearchesByNameNumberAndPhone() throws Exception {
        signIn("admin", ADMIN_PASSWORD); seedStaff();
        BaseActivity staff = openFromDashboard("Staff");
        waitForText(staff, "Ada Obi\nCP-001 • Senior\n₦300,000.00 monthly • Active\nBank • ••••••6719\n");
        assertTrue(screen(staff).contains("Bayo Ade"));
        // Each row is a query, a name that must then be shown and a name that must be hidden,
        // covering name, staff number in lower case and phone.
        String[][] searches = {{"bayo", "Bayo Ade", "Ada Obi"}, {"cp-001", "Ada Obi", "Bayo Ade"}, {"08031110002", "Bayo Ade", "Ada Obi"}};
        for (String[] search : searches) {
            fill(staff, SEARCH, search[0]); idle();
            assertTrue(screen(staff).contains(search[1])); assertFalse(screen(staff).contains(search[2]));
        }
        fill(staff, SEARCH, "nobody"); idle();
        assertTrue(screen(staff).contains("No staff records found."));
    }

    @Test public void createsDepartmentWithUpperCaseCode() throws Exception {
        signIn("admin", ADMIN_PASSWORD);
        BaseActivity staff = openFromDashboard("Staff");
        waitForText(staff, "No staff records found.");
        click(staff, "Departments");
        AlertDialog form = dialog("Create department");
        // Submitting the empty form must leave the dialog open with an error on the code field.
        press(form, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Department code is required", String.valueOf(((EditText) find(form, "Department code *")).getError()));
        fill(form, "Department code *", "ops"); fill(form, "Department name *", "Operations"); fill(form, "Cost centre", "CC-20");
        press(form, DialogInterface.BUTTON_POSITIVE);
        waitForToast("Department created.");
        JSONObject saved = apiArray("api/departments").getJSONObject(0);
        // The lower-case code typed as ops is expected to be stored as OPS, and the cost centre
        // under the key costCenter.
        assertEquals("OPS", saved.getString("code")); assertEquals("CC-20", saved.getString("costCenter"));
    }

    @Test public void addsAndEditsStaffWithGradeAssignment() throws Exception {
        signIn("admin", ADMIN_PASSWORD); seedStaff();
        // A second grade, Junior, is added so the form's grade spinner has two entries; it becomes
        // structure 2.
        api("POST", "api/payment-structures", json("gradeName", "Junior", "basicSalary", 150000, "taxRate", 5));
        BaseActivity staff = openFromDashboard("Staff");
        waitForText(staff, "Bayo Ade");
        click(staff, "Add staff");
        AlertDialog form = dialog("Add staff");
        // The salary field starts at 300000.0, matching the ₦300,000 shown for the seeded Senior
        // staff, written as a Java double.
        assertEquals("300000.0", ((EditText) find(form, "Monthly base salary *")).getText().toString());
        fill(form, "Staff number *", "CP-010"); fill(form, "First name *", "Chidi"); fill(form, "Last name *", "Eze");
        fill(form, "Bank account number", "0099887766"); fill(form, "Monthly base salary *", "180000");
        // The second Spinner is the grade picker, and index 1 picks Junior.
        all(form, Spinner.class).get(1).setSelection(1);
        press(form, DialogInterface.BUTTON_POSITIVE);
        waitForToast("Staff record saved.");
        JSONObject added = employee(2);
        // The grade sets structureId and job title, but the typed 180000 is kept rather than
        // Junior's basicSalary of 150000.
        assertEquals(2, added.getInt("structureId")); assertEquals("Junior", added.getString("jobTitle")); assertEquals(180000, added.getDouble("baseSalary"), 0);
        waitForText(staff, "Chidi Eze");
        // Edit buttons follow list order, so index 2 is the newly added Chidi Eze.
        buttons(staff, "Edit staff").get(2).performClick();
        AlertDialog edit = dialog("Edit staff");
        assertEquals("Junior", all(edit, Spinner.class).get(1).getSelectedItem());
        all(edit, Spinner.class).get(1).setSelection(0); fill(edit, "Monthly base salary *", "320000");
        press(edit, DialogInterface.BUTTON_POSITIVE);
        waitForToast("Staff record saved.");
        // Moving back to the first grade stores structureId 1 together with the new salary.
        assertEquals(1, employee(2).getInt("structureId")); assertEquals(320000, employee(2).getDouble("baseSalary"), 0);
    }

    @Test public void staffFormNeedsDepartmentGradeAndRequiredFields() throws Exception {
        signIn("admin", ADMIN_PASSWORD);
        BaseActivity staff = openFromDashboard("Staff");
        waitForText(staff, "No staff records found.");
        click(staff, "Add staff");
        // With no department the form does not open; a toast points to Departments instead.
        waitForToast("No department exists. Tap Departments to create one before adding staff.");
        api("POST", "api/departments", json("code", "FIN", "name", "Finance"));
        // The department was added through the API, so the screen is opened again to load it
        // before retrying.
        staff = openFromDashboard("Staff"); waitForText(staff, "No staff records found.");
        click(staff, "Add staff");
        // Next the form is blocked for lack of a salary grade, until seedStaff supplies one.
        waitForToast("No salary grade exists. Tap Salary grades to create one before adding staff.");
        seedStaff();
        staff = openFromDashboard("Staff"); waitForText(staff, "Ada Obi");
        click(staff, "Add staff");
        AlertDialog form = dialog("Add staff");
        // With required fields blank and a non-numeric salary, the first press is checked for
        // required-field errors; the salary error is checked only after those fields are filled.
        fill(form, "Monthly base salary *", "abc");
        press(form, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Staff number is required", String.valueOf(((EditText) find(form, "Staff number *")).getError()));
        assertEquals("Last name is required", String.valueOf(((EditText) find(form, "Last name *")).getError()));
        fill(form, "Staff number *", "CP-011"); fill(form, "First name *", "Ngozi"); fill(form, "Last name *", "Uche");
        press(form, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Monthly base salary must be greater than zero", String.valueOf(((EditText) find(form, "Monthly base salary *")).getError()));
        // Neither rejected submit may create a record, so only the two seeded staff remain.
        assertEquals(2, apiObject("GET", "api/employees?page=1&pageSize=200", null).getInt("totalCount"));
    }

    @Test public void salaryChangeUnderTheSameGradeSavesOnlyTheRecord() throws Exception {
        signIn("admin", ADMIN_PASSWORD); seedStaff();
        // This employee is created through the API with no structureId, only a job title.
        api("POST", "api/employees", json("departmentId", 1, "employeeNumber", "CP-003", "firstName", "Emeka", "lastName", "Okafor", "jobTitle", "Senior", "hireDate", "2026-02-01", "baseSalary", 200000));
        BaseActivity staff = openFromDashboard("Staff");
        waitForText(staff, "Emeka Okafor");
        buttons(staff, "Edit staff").get(2).performClick();
        AlertDialog edit = dialog("Edit staff");
        fill(edit, "Monthly base salary *", "210000");
        press(edit, DialogInterface.BUTTON_POSITIVE);
        waitForToast("Staff record saved.");
        // Changing only the salary must keep structureId null instead of attaching a grade.
        assertTrue(employee(2).isNull("structureId")); assertEquals(210000, employee(2).getDouble("baseSalary"), 0);
    }

    @Test public void individualCompensationIsSetChangedAndRemovedAtZero() throws Exception {
        signIn("admin", ADMIN_PASSWORD); seedStaff();
        BaseActivity staff = openFromDashboard("Staff");
        waitForText(staff, "Ada Obi");
        click(staff, "Incentive / bonus / commission");
        AlertDialog form = dialog("Compensation - Ada Obi");
        assertEquals("0.0", ((EditText) find(form, "Individual incentive")).getText().toString());
        fill(form, "Individual incentive", "15000"); fill(form, "Individual bonus", "5000");
        press(form, DialogInterface.BUTTON_POSITIVE);
        waitForToast("Individual compensation saved.");
        JSONArray assigned = apiArray("api/employees/1/pay-components");
        // Each non-zero amount becomes an assignment; the component keeps defaultAmount 0 and the
        // assignment holds the employee's own amount.
        assertEquals(2, assigned.length());
        assertEquals("INCENTIVE", assigned.getJSONObject(0).getJSONObject("component").getString("code"));
        assertEquals(0, assigned.getJSONObject(0).getJSONObject("component").getDouble("defaultAmount"), 0);
        assertEquals(15000, assigned.getJSONObject(0).getJSONObject("assignment").getDouble("amount"), 0);
        click(staff, "Incentive / bonus / commission");
        form = dialog("Compensation - Ada Obi");
        assertEquals("5000.0", ((EditText) find(form, "Individual bonus")).getText().toString());
        // Setting bonus to 0 removes its assignment, leaving only the incentive at 20000, while
        // both components stay listed.
        fill(form, "Individual incentive", "20000"); fill(form, "Individual bonus", "0");
        press(form, DialogInterface.BUTTON_POSITIVE);
        waitForToast("Individual compensation saved.");
        assigned = apiArray("api/employees/1/pay-components");
        assertEquals(1, assigned.length());
        assertEquals(20000, assigned.getJSONObject(0).getJSONObject("assignment").getDouble("amount"), 0);
        assertEquals(2, apiArray("api/pay-components").length());
    }

    @Test public void gradesAreAddedCheckedEditedAndDeleted() throws Exception {
        signIn("admin", ADMIN_PASSWORD);
        BaseActivity grades = openFromDashboard("Grades");
        waitForText(grades, "No salary grades have been created.");
        click(grades, "Add grade");
        AlertDialog form = dialog("Add salary grade");
        press(form, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Grade name is required", String.valueOf(((EditText) find(form, "Grade name *")).getError()));
        // Basic salary 0 and tax rate 101 are both invalid; the checks are met one per press, in
        // the order name, basic salary, tax rate.
        fill(form, "Grade name *", "Manager"); EditText basic = fill(form, "Basic salary", "0"), tax = fill(form, "Tax rate (%)", "101");
        press(form, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Basic salary must be greater than zero", String.valueOf(basic.getError()));
        basic.setText("500000"); press(form, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Tax rate must be between 0 and 100", String.valueOf(tax.getError()));
        // 100 passes, so the upper bound of the tax range is inclusive.
        tax.setText("100"); fill(form, "Bonus", "25000"); press(form, DialogInterface.BUTTON_POSITIVE);
        // The test expects net ₦0.00 for this grade at a 100% tax rate, with the ₦25,000 bonus
        // listed separately.
        waitForText(grades, "Manager\nBasic ₦500,000.00 • Net ₦0.00\nIncentive ₦0.00 • Bonus ₦25,000.00 • Deduction ₦0.00");
        click(grades, "Edit");
        AlertDialog edit = dialog("Edit salary grade");
        assertEquals("500000.0", ((EditText) find(edit, "Basic salary")).getText().toString());
        fill(edit, "Basic salary", "550000"); press(edit, DialogInterface.BUTTON_POSITIVE);
        waitForText(grades, "Basic ₦550,000.00");
        assertEquals(550000, apiArray("api/payment-structures").getJSONObject(0).getDouble("basicSalary"), 0);
        click(grades, "Delete");
        press(dialog("Delete Manager?"), DialogInterface.BUTTON_POSITIVE);
        waitForText(grades, "No salary grades have been created.");
        assertEquals(0, apiArray("api/payment-structures").length());
    }
}
