/*
 * Shows one of several setup screens, chosen by the integer "flag" extra: a language and country
 * picker, a first-run introduction with bullets, a policy page in a WebView with an acceptance
 * checkbox, or, for any other value, an instructions screen. onCreate finds the views, builds the
 * chosen screen and installs one agree-button handler that branches on flag at click time. Choices
 * are written to the default SharedPreferences under "pref_language", "pref_country" and
 * "privacy_policy", and the activity then finishes. Changing the language spinner saves the new
 * value and recreates the activity so it is rebuilt through attachBaseContext. The static
 * startForResult helpers launch it after a short delay with a fade, and spinner positions survive
 * recreation through onSaveInstanceState.
 */
package com.app.lgt.permissions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.os.ConfigurationCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.app.lgt.settings.Activity_Instructions;
import com.app.lgtlogin.DeviceViewModel;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.Country;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class FirstRunActivity extends AppCompatActivity {
    /**
     * Used as the log tag and passed to the network check.
     */
    private final String Tag = this.getClass().getName();
    private TextView descripton;
    private TextView header;
    private WebView webView;
    private Button agreeButton;
    private Button manualButton;
    private CheckBox policyCheck;
    private ProgressBar progressBar;
    /**
     * Gap in raw pixels between each bullet and its text, passed unchanged to every BulletSpan; it
     * is not scaled by screen density.
     */
    private int gapWidthPx = 40;
    /**
     * Kept only when the activity is started without extras; onCreate overwrites it from the
     * intent otherwise.
     */
    private int flag = FLAG_FIRST_SCREEN; //0 - set language, 1 - first run, 2 - setting screen, 3 - policy
    public static final int FLAG_COUNTRY_SCREEN = 0;
    public static final int FLAG_FIRST_SCREEN = 1;
    public static final int FLAG_SETTINGS_SCREEN = 2;
    public static final int FLAG_POLICY = 3;
    private AppCompatSpinner countrySpinner;
    private AppCompatSpinner langSpinner;
    private ScrollView countryLayout;
    private ArrayAdapter<String> langAdapter;
    private SharedPreferences settings;
    /**
     * One-based language index from Commons.initLocale; spinner positions are zero-based, so
     * position = langType - 1 (langType 2 selects position 1).
     */
    private int langType;
    private DeviceViewModel viewModel;
    /**
     * Cleared while setLangSpinner sets the spinner's selection in code, so the selection listener
     * does not treat that as a user choice.
     */
    private boolean isLangSelected = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale-wrapped context must be handed to super here, before any resources load, so
        // every string on the screen resolves in the chosen language; SplitCompat.installActivity
        // then makes split-installed module resources reachable from this activity.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));

        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setLangSpinner and setCountry, which both read langType.
        langType = Commons.initLocale(this);
        setContentView(R.layout.first_run_activity_layout);
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        descripton = findViewById(R.id.description);
        header = findViewById(com.lorvito.updater.R.id.header);
        agreeButton = findViewById(R.id.agree_button);
        manualButton = findViewById(R.id.manual_button);
        webView = findViewById(com.lorvito.updater.R.id.webview);
        policyCheck = findViewById(R.id.check_policy);
        progressBar = findViewById(com.lorvito.updater.R.id.progress);
        countryLayout = findViewById(R.id.country_lang_layout);

        descripton.setText(getString(R.string.first_run_dialog_message, WebApi.getMonitoringPlatformName(this)));

        // If extras exist but carry no "flag" key, getInt returns 0 and the country screen is
        // shown instead of the default first-run screen.
        if (this.getIntent()  != null && this.getIntent().getExtras() != null)
            flag = this.getIntent().getExtras().getInt("flag");
        // The two screens use different spinner views; on the policy and instructions screens
        // langSpinner stays null, which the later null checks depend on.
        if (flag == FLAG_COUNTRY_SCREEN) {
            langSpinner = findViewById(R.id.lang_spinner);
        }
        else if (flag == FLAG_FIRST_SCREEN) {
            langSpinner = findViewById(R.id.lang1_spinner);
            RelativeLayout langLayout = findViewById(R.id.lang1_layout);
            langLayout.setVisibility(View.VISIBLE);
        }

        countrySpinner = findViewById(R.id.country_spinner);

        agreeButton.setOnClickListener(view -> {
            if (flag == FLAG_COUNTRY_SCREEN) {
                // The language is stored as the one-based position in text form, so position 0 is
                // saved as "1".
                settings.edit().putString("pref_language", String.valueOf(langSpinner.getSelectedItemPosition() + 1)).commit();
                // The adapter is absent until setCountry has run; in that case "ru" is stored so a
                // country value always exists after this screen.
                if(countrySpinner != null && countrySpinner.getAdapter() != null)
                    settings.edit().putString("pref_country", ((Country)countrySpinner.getAdapter().getItem(countrySpinner.getSelectedItemPosition())).getCode()).commit();
                else settings.edit().putString("pref_country", "ru").commit(); //default
                finish();
            }
            else if (flag == FLAG_FIRST_SCREEN)
                finish();
            else if (flag == FLAG_POLICY) {
                // The checkbox state is saved before the dialog opens, so an unchecked box is
                // stored as false whichever dialog button is pressed. The positive button still
                // closes the screen, and the negative one only dismisses the dialog so the user
                // can tick the box.
                settings.edit().putBoolean("privacy_policy", policyCheck.isChecked()).commit();
                if (!policyCheck.isChecked()) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle(R.string.warning_title);
                    dialog.setMessage(R.string.policy_dialog_message);
                    dialog.setPositiveButton(getString(R.string.agree_button), (dialogInterface, i) -> {
                        finish();
                    });
                    dialog.setNegativeButton(getString(com.lorvito.updater.R.string.cancel), (dialogInterface, i) -> {

                    });
                    dialog.show();
                }
                else
                    finish();
            }
            else {
                finish();
            }
        });

        // The observer runs every time the country LiveData changes: it hides the progress bar and
        // rebuilds the country spinner through setCountry.
        if (flag == FLAG_COUNTRY_SCREEN) {
            descripton.setVisibility(View.GONE);
            countryLayout.setVisibility(View.VISIBLE);
            viewModel = new ViewModelProvider(this).get(DeviceViewModel.class);
            viewModel.getCountryList().observe(this, countries -> {
                if(progressBar != null)progressBar.setVisibility(View.GONE);
                setCountry(countries);
            });
            setLangSpinner(savedInstanceState);

            // With a connection and no cached list a load is started and the observer fills the
            // spinner when it finishes. A list already held by the ViewModel, for example after
            // rotation, is reused and the saved spinner position restored. With no connection,
            // setCountry(null) builds the two-entry fallback list.
            if (CustomTools.haveNetworkConnection(this, Tag)) {
                if(viewModel.getCountryList().getValue() == null || viewModel.getCountryList().getValue().size() == 0) {
                    progressBar.setVisibility(View.VISIBLE);
                    viewModel.loadCountries(false);
                }
                else {
                    setCountry(viewModel.getCountryList().getValue());
                    if (savedInstanceState != null) countrySpinner.setSelection(savedInstanceState.getInt("country"));
                }
            }
            else
                setCountry(null);

        }
        else if (flag == FLAG_FIRST_SCREEN) {
            // The introduction text is built with spans: every occurrence of the app name gets the
            // accent colour, an icon is placed after the last blank line, and three bullets are
            // appended.
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(getString(R.string.first_run_message, WebApi.getMonitoringPlatformName(this)));
            SpannableString bullet1 = new SpannableString(getString(R.string.first_run_bul1));
            SpannableString bullet2 = new SpannableString(getString(R.string.first_run_bul2, WebApi.getMonitoringPlatformName(this)));
            SpannableString bullet3 = new SpannableString(getString(R.string.first_run_bul3, WebApi.getMonitoringPlatformName(this)));
            int i = 0;
            String appName = getString(com.lib.logger.R.string.app_name);
            // The search restarts just past each match, so matches never overlap; for a name "AB"
            // in "AB x AB" the colour spans cover 0–2 and 5–7, and the loop stops when indexOf
            // returns -1.
            while (stringBuilder.toString().indexOf(appName, i) != -1) {
                int k = stringBuilder.toString().indexOf(appName, i);
                stringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), k, k + appName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                i = k + appName.length();
            }
            // The icon replaces the two characters right after the last blank line. This must
            // happen before the "\n\n" below is appended, or lastIndexOf would find the appended
            // break and put the span past the end of the text. If the message has no blank line, i
            // is -1 and the icon covers characters 1 to 3.
            i = stringBuilder.toString().lastIndexOf("\n\n");
            stringBuilder.setSpan(new ImageSpan(this, R.drawable.ic_attention), i + 2, i + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The BulletSpan constructor that takes a bullet radius (10 here) exists only from API
            // 28; older devices get the default bullet size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                bullet1.setSpan(new BulletSpan(gapWidthPx, getResources().getColor(R.color.colorAccent), 10), 0, bullet1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                bullet2.setSpan(new BulletSpan(gapWidthPx, getResources().getColor(R.color.colorAccent), 10), 0, bullet2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                bullet3.setSpan(new BulletSpan(gapWidthPx, getResources().getColor(R.color.colorAccent), 10), 0, bullet3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else {
                bullet1.setSpan(new BulletSpan(gapWidthPx, getResources().getColor(R.color.colorAccent)), 0, bullet1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                bullet2.setSpan(new BulletSpan(gapWidthPx, getResources().getColor(R.color.colorAccent)), 0, bullet2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                bullet3.setSpan(new BulletSpan(gapWidthPx, getResources().getColor(R.color.colorAccent)), 0, bullet3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            stringBuilder.append("\n\n");
            stringBuilder.append(bullet1);
            stringBuilder.append(bullet2);
            stringBuilder.append(bullet3);

            setLangSpinner(savedInstanceState); //these spinner is on first run screen

            descripton.setText(stringBuilder);
            // Needed so any clickable spans inside the localized strings respond to taps.
            descripton.setMovementMethod(LinkMovementMethod.getInstance());
        } else if (flag == FLAG_POLICY) {
            header.setText(R.string.policy_title);
            header.setTextSize(16);
            webView.setVisibility(View.VISIBLE);
            webView.setBackgroundColor(getResources().getColor(com.lorvito.updater.R.color.colorScreenSubCard));
            progressBar.setVisibility(View.VISIBLE);
            // The asset is chosen by UI language and stored country. A Russian locale gets
            // ru_policy.html for country "ru" or "by" and ru_est_policy.html otherwise, and any
            // other locale gets the en_ pair. A missing pref_country counts as "ru", so a locale
            // "de" with no stored country loads en_policy.html.
            String langCode = Commons.getCurrentLocale(this);

            if (langCode.equalsIgnoreCase("ru")) {
                if (settings.getString("pref_country", "ru").equalsIgnoreCase("ru") ||
                        settings.getString("pref_country", "ru").equalsIgnoreCase("by"))
                    webView.loadUrl("file:///android_asset/" + "ru_policy.html");
                else
                    webView.loadUrl("file:///android_asset/" + "ru_est_policy.html");
            }
            else {
                if (settings.getString("pref_country", "ru").equalsIgnoreCase("ru") ||
                        settings.getString("pref_country", "ru").equalsIgnoreCase("by"))
                    webView.loadUrl("file:///android_asset/" + "en_policy.html");
                else
                    webView.loadUrl("file:///android_asset/" + "en_est_policy.html");
            }
            // This client hides the progress bar when the page finishes, and sends web links out
            // of the WebView; other schemes, such as the file: asset links, stay inside it.
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(@NonNull WebView view, String url) {
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @TargetApi(Build.VERSION_CODES.N)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Uri uri = request.getUrl();

                    String scheme = uri.getScheme();

                    // contains("http") matches both http and https, so either opens in an external
                    // app through ACTION_VIEW.
                    if (scheme.contains("http")) {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
                        // NEW_TASK lets the external viewer run as its own task, separate from
                        // this activity's.
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(myIntent);
                        return true;
                    }

                    return super.shouldOverrideUrlLoading(view, request);
                }

                @Override
                public void onPageFinished(@NonNull WebView view, String url) {
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                    super.onPageFinished(view, url);
                }
            });

            descripton.setVisibility(View.GONE);
            // The box shows the stored acceptance; once accepted it is made non-clickable, so it
            // cannot be unticked on this screen.
            policyCheck.setChecked(this.settings.getBoolean("privacy_policy", false));
            if (policyCheck.isChecked()) policyCheck.setClickable(false);
            policyCheck.setVisibility(View.VISIBLE);
            agreeButton.setText(R.string.ready_button);
        }
        else {
            // Reached for FLAG_SETTINGS_SCREEN and for any unknown flag value. The manual button
            // opens the instructions page for API 26+ or for older systems, both taken from app
            // assets.
            manualButton.setVisibility(View.VISIBLE);
            manualButton.setOnClickListener(view -> {
                String page = "file:///android_asset/";
                Intent intent1 = new Intent(this, Activity_Instructions.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    intent1.putExtra("page", page + getString(R.string.intstr_a8_file));
                else
                    intent1.putExtra("page", page + getString(R.string.intstr_a7_file));
                startActivity(intent1);
            });
            header.setText(R.string.external_gps_alert_title);
            // This local String hides the header field for the rest of the block; the TextView was
            // already set on the line above.
            String header;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                header = getString(R.string.pref_a8_info_title);
            else
                header = getString(R.string.pref_a7_info_title);

            descripton.setText(getString(R.string.first_run_dialog_message1, header));
        }
        if(flag == FLAG_COUNTRY_SCREEN)agreeButton.setText(R.string.ready_button);
        // Only a position that differs from the current language (langType - 1) is saved and
        // triggers recreation. This also keeps the selection event delivered during first layout
        // from recreating the activity in a loop.
        if(langSpinner != null)
            langSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    if(isLangSelected) {
                        if(langType - 1 != i) {
                            settings.edit().putString("pref_language", String.valueOf(i + 1)).commit();
                            CustomTools.recreateActivityCompat(FirstRunActivity.this);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
    }

    /**
     * The country index is picked in this order: the first item whose code matches the stored
     * pref_country, or if none is stored, the first item marked current. Each loop stops at its
     * first match, and k counts the items already passed.
     */
    private void setCountry(ArrayList<Country> data) {
        int selPos = -1, k = 0;
        String locale = "";
        String prefCode = settings.getString("pref_country", "");
        if(data != null && data.size() != 0) {
            Logger.v(Tag, "Country list is not empty.", false);
            for (Country item : data) {
                if (prefCode.length() != 0) {
                    if (item.getCode().equalsIgnoreCase(prefCode)) {
                        selPos = k;
                        break;
                    }
                }
                else {
                    if (item.isCurrent()) {
                        selPos = k;
                        break;
                    }
                }
                k++;
            }
        }
        // A null list (no network) or an empty list is replaced by two fixed entries so the
        // spinner is never empty.
        if(data == null) {
            Logger.v(Tag, "Country list: list is null. Create new list", false);
            data = new ArrayList<>();
        }
        if(data.size() == 0) {
            Logger.v(Tag, "Country list: add 2 countries.", false);
            data.add(new Country("ru","Russia",null,null));
            data.add(new Country("en","United Kingdom",null,null));
        }

        // With no stored country, the system locale's country code is used, lower-cased to match
        // the list codes; otherwise the stored code is reused.
        if (prefCode.length() == 0) {
            locale = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getCountry().toLowerCase();
        }
        else locale = prefCode;
        Logger.v(Tag, "Locale: " + locale, false);
        // Fallback when nothing matched. Lists longer than two items take the last item whose code
        // equals locale, since this loop does not break. Shorter lists pick by language: langType
        // 1 gives index 0 ("ru" in the fallback list), anything else index 1. Still -1 means index
        // 0.
        if(selPos == -1) {
            if(data.size() > 2) {
                int num = 0;
                for (Country item : data) {
                    if (item.getCode().equalsIgnoreCase(locale)) selPos = num;
                    num++;
                }
            }
            else  selPos = langType == 1 ? 0 : 1;
            if(selPos == -1) selPos = 0;
        }
        Logger.v(Tag, "Country list: set position to " + selPos, false);
        // A new adapter replaces any previous one on each call, so repeated LiveData updates
        // simply rebuild the spinner.
        CountryAdapter adapter = new CountryAdapter(getApplicationContext(), R.layout.spinner_row, data);
        countrySpinner.setAdapter(adapter);
        countrySpinner.setSelection(selPos);
    }

    /**
     * Fills the language spinner from the language_values array. It selects the saved position, or
     * langType - 1 on a fresh start, with isLangSelected cleared during the update.
     */
    private void setLangSpinner(Bundle savedInstanceState) {
        if (langSpinner != null) {
            isLangSelected = false;
            langAdapter = new ArrayAdapter<>(this,
                    R.layout.spinner_row, getResources().getStringArray(R.array.language_values));
            langSpinner.setAdapter(langAdapter);
            if (savedInstanceState != null) langSpinner.setSelection(savedInstanceState.getInt("lang"));
            else langSpinner.setSelection(langType - 1);
            isLangSelected = true;
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * that has one, normally the main thread. The intent is built now and the launch runs 100 ms
     * later with fade-in and fade-out animations.
     */
    public static void startForResult(Activity activity, int flag, int requestCode) {
        final Intent intent = new Intent(activity, FirstRunActivity.class);
        intent.putExtra("flag", flag);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void run() {
                ActivityOptions options = ActivityOptions.makeCustomAnimation(activity, android.R.anim.fade_in, android.R.anim.fade_out);
                activity.startActivityForResult(intent, requestCode, options.toBundle());
            }
        }, 100);
    }

    /**
     * Unlike the Activity variant, the intent and animation options are built inside the delayed
     * task from the fragment's context as it is at that moment.
     */
    public static void startForResult(Fragment fragment, int flag, int requestCode) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void run() {
                final Intent intent = new Intent(fragment.getContext(), FirstRunActivity.class);
                intent.putExtra("flag", flag);
                ActivityOptions options = ActivityOptions.makeCustomAnimation(fragment.getContext(), android.R.anim.fade_in, android.R.anim.fade_out);
                fragment.startActivityForResult(intent, requestCode, options.toBundle());
            }
        }, 100);
    }


    /**
     * Shows country names in the spinner while each Country object keeps its code for saving. The
     * row layout resId must have a TextView as its root view, because each inflated row is cast to
     * TextView.
     */
    public class CountryAdapter extends ArrayAdapter<Country> {
        private List<Country> objects;
        private Context context;
        private int resId;

        public CountryAdapter(Context context, int resource, List<Country> objects) {
            super(context, resource, objects);
            this.objects = objects;
            this.context = context;
            this.resId = resource;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // A recycled row is reused as is; a new one is inflated only when none is offered.
            if (convertView == null)
                convertView = View.inflate(context,resId,null);
            TextView textView = (TextView) convertView;
            if(textView != null)
                textView.setText(objects.get(position).getCountry());
            return convertView;
        }

        @NonNull
        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            // The drop-down list uses the same layout and text as the closed spinner.
            if (convertView == null)
                convertView = View.inflate(context,resId,null);
            TextView textView = (TextView) convertView;
            if(textView != null)
                textView.setText(objects.get(position).getCountry());
            return convertView;
        }
    }

    /**
     * On the country screen, Back opens a confirmation showing the chosen language and country
     * names. Apply saves both exactly as the agree button does, Edit only closes the dialog, and
     * Quit sets "select_country_dialog" and leaves without saving either choice.
     */
    @Override
    public void onBackPressed() {
        if (flag == FLAG_COUNTRY_SCREEN) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.warning_title)
                    .setMessage(getString(R.string.setcountry_message,
                            langSpinner != null ?  ((String)langSpinner.getSelectedItem()) : "",
                            countrySpinner != null && countrySpinner.getSelectedItem() != null ?  ((Country)countrySpinner.getSelectedItem()).getCountry() : ""))
                    .setPositiveButton(R.string.apply,(dialog, which) -> {
                        settings.edit().putString("pref_language", String.valueOf(langSpinner.getSelectedItemPosition() + 1)).commit();
                        if(countrySpinner != null && countrySpinner.getAdapter() != null)
                            settings.edit().putString("pref_country", ((Country)countrySpinner.getAdapter().getItem(countrySpinner.getSelectedItemPosition())).getCode()).commit();
                        else settings.edit().putString("pref_country", "ru").commit(); //default
                        finish();
                    })
                    .setNegativeButton(R.string.edit_button, null)
                    .setNeutralButton(R.string.quit_button,(dialog, which) -> {
                        settings.edit().putBoolean("select_country_dialog", true).commit();
                        finish();
                    })
                    .show();
        }
        else {
            // On other screens Back first steps back through the policy WebView's history and
            // leaves the activity only when there is none.
            if (webView != null && webView.getVisibility() == View.VISIBLE && webView.canGoBack())
                webView.goBack();
            else super.onBackPressed();
        }
    }

    /**
     * The positions are stored under "lang" and "country"; setLangSpinner reads "lang", and
     * onCreate reads "country" only when the ViewModel already holds the country list.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(langSpinner != null)
            outState.putInt("lang", langSpinner.getSelectedItemPosition());
        if(countrySpinner != null)
            outState.putInt("country", countrySpinner.getSelectedItemPosition());
    }
}
