package com.example.carepayparoll;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * Base of every screen: the session, the API client, and the views that the screens build in
 * code. createPage sets a header, a progress bar and a scrolling page as the content view.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected static final int MUTED = 0xFF64748B, GREEN = 0xFF059669, NAVY = 0xFF0F172A, ORANGE = 0xFFEA580C, BLUE = 0xFF2563EB;
    protected SecureSession session;
    protected ApiClient api;
    protected LinearLayout page;
    private LinearLayout root;
    private ProgressBar progress;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SecureSession(this);
        api = new ApiClient(this);
    }

    protected void createPage(String title, String subtitle) {
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout header = new LinearLayout(this); header.setOrientation(LinearLayout.VERTICAL); header.setBackgroundColor(NAVY); header.setPadding(dp(20), dp(18), dp(20), dp(16));
        TextView heading = text(title, 24, true); heading.setTextColor(Color.WHITE); header.addView(heading);
        TextView caption = text(subtitle, 13, false); caption.setTextColor(Color.rgb(191,219,254)); header.addView(caption);
        root.addView(header);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); progress.setVisibility(View.GONE);
        root.addView(progress, new LinearLayout.LayoutParams(-1, dp(6)));
        page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setPadding(dp(16), dp(14), dp(16), dp(24));
        ScrollView scroll = new ScrollView(this); scroll.addView(page); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(root);
    }

    protected void setBottomNavigation(View navigation) { root.addView(navigation, new LinearLayout.LayoutParams(-1, -2)); }

    protected LinearLayout card() {
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(16), dp(14), dp(16), dp(14));
        GradientDrawable background = new GradientDrawable(); background.setColor(Color.WHITE); background.setCornerRadius(dp(14)); background.setStroke(dp(1), Color.rgb(226,232,240));
        card.setBackground(background); card.setLayoutParams(margins(-1, -2, 0, 0, 0, 12)); return card;
    }
    protected LinearLayout brandCard() { LinearLayout card = card(); ((GradientDrawable) card.getBackground()).setColor(NAVY); return card; }
    protected LinearLayout row() { LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); return row; }
    protected TextView text(String value, int sp, boolean bold) { TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(NAVY); if (bold) view.setTypeface(Typeface.DEFAULT_BOLD); return view; }
    protected TextView sectionTitle(String value) { TextView view = text(value, 18, true); view.setLayoutParams(margins(-1, -2, 0, 18, 0, 8)); return view; }
    protected EditText field(String hint) { EditText field = new EditText(this); field.setHint(hint); field.setSingleLine(true); field.setInputType(InputType.TYPE_CLASS_TEXT); return field; }
    protected EditText moneyField(String hint) { EditText field = field(hint); field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); return field; }

    protected Button button(String label) { return button(label, Color.rgb(226,232,240), NAVY); }
    protected Button primaryButton(String label) { return button(label, BLUE, Color.WHITE); }
    protected Button dangerButton(String label) { return button(label, Color.rgb(220,38,38), Color.WHITE); }
    protected Button warningButton(String label) { return button(label, ORANGE, Color.WHITE); }
    protected Button successButton(String label) { return button(label, GREEN, Color.WHITE); }
    /** The tint keeps the platform button's pressed and disabled states. */
    private Button button(String label, int background, int textColor) { Button button = new Button(this); button.setText(label); button.setAllCaps(false); button.setTextColor(textColor); button.setBackgroundTintList(ColorStateList.valueOf(background)); return button; }

    protected void addWeighted(LinearLayout parent, View child) { LinearLayout.LayoutParams params = margins(0, -2, 3, 0, 3, 0); params.weight = 1; parent.addView(child, params); }
    /** Width and height are raw layout values; the four margins are in dp. */
    protected LinearLayout.LayoutParams margins(int width, int height, int left, int top, int right, int bottom) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height); params.setMargins(dp(left), dp(top), dp(right), dp(bottom)); return params; }
    protected int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    protected void loading(boolean busy) { progress.setVisibility(busy ? View.VISIBLE : View.GONE); }
    protected void message(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }
    /** The trimmed text, or "" after flagging the field. */
    protected String required(EditText field, String label) { String value = field.getText().toString().trim(); if (value.isEmpty()) field.setError(label + " is required"); return value; }
    /** 0 when the text doesn't parse as a number. */
    protected double number(EditText field) { try { return Double.parseDouble(field.getText().toString().trim()); } catch (NumberFormatException exception) { return 0; } }
    protected String ngn(double amount) { return String.format(Locale.US, "₦%,.2f", amount); }
}
