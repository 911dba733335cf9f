package com.example.carepayparoll;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import keystore.AndroidKeyStoreStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app as its host does under Robolectric: the keystore stand-in registered first, and a
 * fresh API replacement (stubs/api_server.py) for each test on a free loopback port that
 * AppConfig's setting points at. When carepayroll.apiBaseUrl is given from outside, that server
 * is used instead.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String ADMIN_PASSWORD = "Admin#Payroll2026", APPROVER_PASSWORD = "Approve#Payroll2026";
    static final int PORT;
    static {
        String port = System.getProperty("carepayroll.testPort");
        if (port == null && System.getProperty("carepayroll.apiBaseUrl") == null) {
            try (ServerSocket socket = new ServerSocket(0)) { port = String.valueOf(socket.getLocalPort()); } catch (Exception e) { throw new IllegalStateException(e); }
            System.setProperty("carepayroll.testPort", port);
            System.setProperty("carepayroll.apiBaseUrl", "http://127.0.0.1:" + port + "/");
        }
        PORT = port == null ? 0 : Integer.parseInt(port);
    }
    final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    private Process server;
    private String adminToken;

    @Before public void startApi() throws Exception {
        AndroidKeyStoreStub.register();
        if (PORT == 0) return;
        server = new ProcessBuilder("python3", "stubs/api_server.py", String.valueOf(PORT)).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String first = output.readLine();
        assertTrue("API replacement did not start: " + first, first != null && first.contains("listening"));
        Thread reader = new Thread(() -> { try { for (String line; (line = output.readLine()) != null; ) printed.add(line); } catch (Exception ignored) { } });
        reader.setDaemon(true); reader.start();
    }

    @After public void stopApi() throws Exception { if (server != null) { server.destroy(); server.waitFor(); } }

    // ---- the API replacement, called directly to seed data and to check what it holds ----------
    static Object call(String method, String path, JSONObject body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.API_BASE_URL + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) { connection.setDoOutput(true); connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        InputStream stream = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new JSONTokener(new String(stream.readAllBytes(), StandardCharsets.UTF_8)).nextValue();
    }
    Object api(String method, String path, JSONObject body) throws Exception {
        if (adminToken == null) adminToken = login("admin", ADMIN_PASSWORD).getString("token");
        return call(method, path, body, adminToken);
    }
    JSONObject apiObject(String method, String path, JSONObject body) throws Exception { return (JSONObject) api(method, path, body); }
    JSONArray apiArray(String path) throws Exception { return (JSONArray) api("GET", path, null); }

    static JSONObject json(Object... pairs) throws Exception {
        JSONObject object = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]);
        return object;
    }

    /** Signs in through the API, answering a two-factor step with the code it printed. */
    JSONObject login(String user, String password) throws Exception {
        JSONObject answer = (JSONObject) call("POST", "api/auth/login", json("username", user, "password", password), null);
        if (!answer.optBoolean("requires2FA")) return answer;
        return (JSONObject) call("POST", "api/auth/2fa/verify", json("tempSessionToken", answer.getString("tempSessionToken"), "code", printedCode()), null);
    }

    String printedCode() throws InterruptedException {
        waitFor("a printed code", () -> String.join("\n", new ArrayList<>(printed)).contains("code is "));
        Matcher last = null;
        for (String line : new ArrayList<>(printed)) { Matcher m = Pattern.compile("code is (\\d{6})").matcher(line); if (m.find()) last = m; }
        assertTrue("no code was printed", last != null);
        return last.group(1);
    }

    /** A saved session, as LoginActivity leaves it. */
    SecureSession signIn(String user, String password) throws Exception {
        JSONObject answer = login(user, password);
        SecureSession session = new SecureSession(RuntimeEnvironment.getApplication());
        session.save(answer.getString("token"), answer.getString("username"), answer.getString("role"), answer.getString("companyPublicId"));
        return session;
    }

    /** A department, a grade and two active staff members with the grade applied. */
    void seedStaff() throws Exception {
        api("POST", "api/departments", json("code", "FIN", "name", "Finance", "costCenter", "CC-10"));
        api("POST", "api/payment-structures", json("gradeName", "Senior", "basicSalary", 300000, "netSalary", 0, "incentive", 20000, "taxRate", 10,
            "bonus", 0, "commission", 0, "birthdayPayment", 0, "childBirthPayment", 0, "deduction", 5000));
        String[][] staff = {{"CP-001", "Ada", "Obi", "ada@carepay.example", "08031110001", "101"}, {"CP-002", "Bayo", "Ade", "", "08031110002", "058"}};
        for (String[] s : staff) {
            JSONObject saved = apiObject("POST", "api/employees", json("departmentId", 1, "employeeNumber", s[0], "firstName", s[1], "middleName", "", "lastName", s[2],
                "email", s[3], "phone", s[4], "jobTitle", "Senior", "hireDate", "2026-01-05", "status", "Active", "baseSalary", 300000,
                "bankName", "Bank", "bankCode", s[5], "bankAccountNumber", "01234567" + s[0].charAt(5) + "9", "taxIdentifier", "TIN-" + s[0], "pensionIdentifier", "PEN-" + s[0]));
            api("POST", "api/employees/" + saved.getInt("id") + "/apply-structure", json("structureId", 1, "baseSalaryOverride", 0));
        }
    }

    /** seedStaff, a period and run #1 for it, moved on to the given status by the admin ("Draft", "Submitted" or "Approved"). */
    void seedRun(String status) throws Exception {
        seedStaff();
        api("POST", "api/payroll-periods", json("name", "November 2026", "startDate", "2026-11-01", "endDate", "2026-11-30", "payDate", "2026-11-30"));
        api("POST", "api/payroll-runs", json("periodId", 1));
        if (!status.equals("Draft")) api("POST", "api/payroll-runs/1/submit", null);
        if (status.equals("Approved")) call("POST", "api/payroll-runs/1/approve", null, login("approver", APPROVER_PASSWORD).getString("token"));
    }

    void readyToPay() throws Exception {
        api("POST", "api/providus/virtual-account/generate", null);
        api("POST", "api/providus/environment/activate", null);
    }

    // ---- the screens ---------------------------------------------------------------------------
    static <T extends Activity> T start(Class<T> screen) { return Robolectric.buildActivity(screen).setup().get(); }

    /** Opens the screen that the dashboard's bottom navigation item starts. */
    static BaseActivity openFromDashboard(String item) throws Exception {
        MainActivity main = start(MainActivity.class);
        click(main, item);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return (BaseActivity) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** The screen that the activity started last, or "". */
    static String nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? "" : intent.getComponent().getShortClassName().replaceFirst("^\\.", "");
    }

    /** An activity's, a dialog's or a view's own view tree. */
    static View root(Object screen) { return screen instanceof View ? (View) screen : screen instanceof Dialog ? ((Dialog) screen).getWindow().getDecorView() : ((Activity) screen).getWindow().getDecorView(); }

    /** The shown views of a type, in layout order. */
    static <T extends View> List<T> all(Object screen, Class<T> type) { return views(root(screen), type, new ArrayList<>()); }
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view) && view.isShown()) out.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), type, out);
        return out;
    }

    /** Every text that the screen or dialog shows, one a line. */
    static String screen(Object screen) {
        StringBuilder all = new StringBuilder();
        for (TextView view : all(screen, TextView.class)) all.append(view.getText().length() == 0 && view.getHint() != null ? "[" + view.getHint() + "]" : view.getText()).append('\n');
        return all.toString();
    }

    static TextView find(Object screen, String text) {
        for (TextView view : all(screen, TextView.class)) if (view.getText().toString().equals(text) || (view instanceof EditText && text.contentEquals(((EditText) view).getHint()))) return view;
        for (TextView view : all(screen, TextView.class)) if (view.getText().toString().contains(text)) return view;
        throw new AssertionError("\"" + text + "\" is not shown in:\n" + screen(screen));
    }

    static void click(Object screen, String text) { find(screen, text).performClick(); idle(); }
    static List<Button> buttons(Object screen, String text) { List<Button> found = all(screen, Button.class); found.removeIf(b -> !b.getText().toString().equals(text)); return found; }
    static EditText fill(Object screen, String hint, String value) { EditText field = (EditText) find(screen, hint); field.setText(value); return field; }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(15)) { idle(); if (condition.getAsBoolean()) return; }
        fail("Timed out waiting for " + what);
    }
    static void waitForText(Object screen, String text) throws InterruptedException { waitFor("\"" + text + "\"", () -> screen(screen).contains(text)); }
    /** Waits for a toast that shows the text, and takes it, so that the next wait needs a new one. */
    static void waitForToast(String text) throws InterruptedException { waitFor("toast \"" + text + "\"", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(text)); ShadowToast.reset(); }

    /** The newest dialog, once it shows the given text. */
    static AlertDialog dialog(String text) throws InterruptedException {
        waitFor("a dialog showing \"" + text + "\"", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() && screen(ShadowDialog.getLatestDialog()).contains(text));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
    static void press(AlertDialog dialog, int button) { dialog.getButton(button).performClick(); idle(); }
}
