package com.example.carepayparoll;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Read-only profile of the signed-in company, as the API returns it; the public id is the one the
 * session keeps.
 */
public final class CompanyProfileActivity extends BaseActivity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        createPage("Company profile", session.username() + " • " + session.role());
        LinearLayout card = card(); card.addView(text("Loading company profile…", 14, false)); page.addView(card);
        loading(true);
        api.get("api/company/profile", new ApiClient.Callback() {
            @Override public void onSuccess(Object body, int code) {
                loading(false); JSONObject company = body instanceof JSONObject ? (JSONObject) body : new JSONObject();
                card.removeAllViews(); card.addView(text(company.optString("name"), 20, true));
                String[][] details = {{"Public id", session.companyPublicId()}, {"Email", company.optString("email")}, {"Phone", company.optString("phone")}, {"Address", company.optString("address")}};
                for (String[] detail : details) { TextView label = text(detail[0], 11, false); label.setTextColor(MUTED); card.addView(label, margins(-1, -2, 0, 10, 0, 0)); card.addView(text(detail[1], 15, true)); }
            }
            @Override public void onError(String message, int code) { loading(false); message(message); }
        });
    }
}
