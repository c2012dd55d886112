/*
 * Builds a profile editor dialog in code, prefills it from shared preferences, and validates and
 * saves nickname, gender and age when Save is tapped. Values are written locally first. If a login
 * token exists, the nickname alone is then sent to the server asynchronously, and a successful
 * reply updates the stored user info. The dialog closes and the listener is called right after the
 * local write, without waiting for the network. getSavedNickname and dpToPx read the same
 * preferences file and display density for other callers.
 */
package com.bratelio.sleep_detective;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bratelio.sleep_detective.network.ApiClient;
import com.bratelio.sleep_detective.network.ApiResult;
import com.bratelio.sleep_detective.network.LoginResponse;
import com.bratelio.sleep_detective.network.TokenManager;
import com.bratelio.sleep_detective.network.UpdateProfileRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EditProfileDialog {
    /**
     * A separate preferences file from the cleanup settings; getSavedNickname reads the same
     * nickname key.
     */
    private static final String PREFS_NAME = "user_login_prefs";
    private static final String KEY_NICKNAME = "user_nickname";
    private static final String KEY_GENDER = "user_gender";
    private static final String KEY_AGE = "user_age";

    /**
     * Receives the values just written locally, whatever the server later answers.
     */
    public interface OnProfileSavedListener {
        void onSaved(String nickname, String gender, int age);
    }

    public static void show(Context context, OnProfileSavedListener listener) {
        // Uses the app's full theme and drops the title bar, because the layout adds its own title
        // view.
        Dialog dialog = new Dialog(context, R.style.Theme_Sleep_detective);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Colors and padding are resolved once and reused by every view built below.
        final int dp24 = dpToPx(context, 24);
        final int textPrimary = ContextCompat.getColor(context, R.color.text_primary);
        final int textSecondary = ContextCompat.getColor(context, R.color.text_secondary);
        final int cardBg = ContextCompat.getColor(context, R.color.card_bg);
        final int accentBlue = ContextCompat.getColor(context, R.color.accent_blue);
        final int white = ContextCompat.getColor(context, R.color.white);

        // Build dialog layout
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp24, dp24, dp24, dp24);
        root.setBackgroundColor(cardBg);

        // Title
        TextView title = new TextView(context);
        title.setText(context.getString(R.string.edit_profile_title_label));
        title.setTextSize(20);
        title.setTextColor(textPrimary);
        title.getPaint().setFakeBoldText(true);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        // Load current values
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults when nothing is saved: empty nickname, empty gender, and age 0, which this
        // dialog treats as "not set".
        String currentNickname = prefs.getString(KEY_NICKNAME, "");
        String currentGender = prefs.getString(KEY_GENDER, "");
        int currentAge = prefs.getInt(KEY_AGE, 0);

        // Nickname
        TextView nicknameLabel = new TextView(context);
        nicknameLabel.setText(context.getString(R.string.edit_nickname_label));
        nicknameLabel.setTextSize(14);
        nicknameLabel.setTextColor(textSecondary);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, natural height.
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(-1, -2);
        labelLp.topMargin = dpToPx(context, 20);
        nicknameLabel.setLayoutParams(labelLp);
        root.addView(nicknameLabel);

        EditText nicknameInput = new EditText(context);
        nicknameInput.setHint(context.getString(R.string.edit_nickname_hint_edit));
        nicknameInput.setText(currentNickname);
        nicknameInput.setTextSize(16);
        nicknameInput.setPadding(dp24, dpToPx(context, 14), dp24, dpToPx(context, 14));
        nicknameInput.setBackgroundResource(R.drawable.bg_input_field);
        LinearLayout.LayoutParams nickLp = new LinearLayout.LayoutParams(-1, -2);
        nickLp.topMargin = dpToPx(context, 8);
        nicknameInput.setLayoutParams(nickLp);
        root.addView(nicknameInput);

        // Gender
        TextView genderLabel = new TextView(context);
        genderLabel.setText(context.getString(R.string.edit_gender_label));
        genderLabel.setTextSize(14);
        genderLabel.setTextColor(textSecondary);
        LinearLayout.LayoutParams genderLp = new LinearLayout.LayoutParams(-1, -2);
        genderLp.topMargin = dpToPx(context, 16);
        genderLabel.setLayoutParams(genderLp);
        root.addView(genderLabel);

        RadioGroup genderGroup = new RadioGroup(context);
        genderGroup.setOrientation(RadioGroup.HORIZONTAL);
        LinearLayout.LayoutParams groupLp = new LinearLayout.LayoutParams(-1, -2);
        groupLp.topMargin = dpToPx(context, 8);
        genderGroup.setLayoutParams(groupLp);

        RadioButton rbMale = new RadioButton(context);
        rbMale.setText(context.getString(R.string.edit_gender_male_label));
        rbMale.setTextSize(16);
        // RadioGroup tracks the exclusive checked button by view id, so each button needs a unique
        // generated id.
        rbMale.setId(View.generateViewId());
        genderGroup.addView(rbMale);

        RadioButton rbFemale = new RadioButton(context);
        rbFemale.setText(context.getString(R.string.edit_gender_female_label));
        rbFemale.setTextSize(16);
        rbFemale.setId(View.generateViewId());
        genderGroup.addView(rbFemale);

        // Gender is stored as the displayed label text. Any saved value other than the current
        // female label, empty included, preselects male, so one button is always checked.
        if (context.getString(R.string.edit_gender_female_label).equals(currentGender)) {
            rbFemale.setChecked(true);
        } else {
            rbMale.setChecked(true);
        }

        root.addView(genderGroup);

        // Age
        TextView ageLabel = new TextView(context);
        ageLabel.setText(context.getString(R.string.edit_age_label));
        ageLabel.setTextSize(14);
        ageLabel.setTextColor(textSecondary);
        LinearLayout.LayoutParams ageLp = new LinearLayout.LayoutParams(-1, -2);
        ageLp.topMargin = dpToPx(context, 16);
        ageLabel.setLayoutParams(ageLp);
        root.addView(ageLabel);

        EditText ageInput = new EditText(context);
        ageInput.setHint(context.getString(R.string.edit_age_hint_edit));
        // Age 0 leaves the field blank so its hint shows instead of "0".
        if (currentAge > 0) {
            ageInput.setText(String.valueOf(currentAge));
        }
        // Narrows the keyboard to numbers, but the text is still parsed and range-checked on save.
        ageInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        ageInput.setTextSize(16);
        ageInput.setPadding(dp24, dpToPx(context, 14), dp24, dpToPx(context, 14));
        ageInput.setBackgroundResource(R.drawable.bg_input_field);
        LinearLayout.LayoutParams ageInputLp = new LinearLayout.LayoutParams(-1, -2);
        ageInputLp.topMargin = dpToPx(context, 8);
        ageInput.setLayoutParams(ageInputLp);
        root.addView(ageInput);

        // Save button
        Button saveBtn = new Button(context);
        saveBtn.setText(context.getString(R.string.edit_save));
        saveBtn.setTextSize(16);
        saveBtn.setTextColor(white);
        saveBtn.setBackgroundColor(accentBlue);
        LinearLayout.LayoutParams saveLp = new LinearLayout.LayoutParams(-1, -2);
        saveLp.topMargin = dpToPx(context, 24);
        saveBtn.setLayoutParams(saveLp);
        saveBtn.setAllCaps(false);
        root.addView(saveBtn);

        dialog.setContentView(root);

        // Set dialog window width
        Window window = dialog.getWindow();
        if (window != null) {
            // Fixed 320 dp width; height follows content.
            window.setLayout(dpToPx(context, 320), ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(cardBg));
        }

        // Save button click
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nickname = nicknameInput.getText().toString().trim();
                // Because one button is always checked, gender is never empty on save.
                String gender = rbMale.isChecked() ?
                        context.getString(R.string.edit_gender_male_label) :
                        context.getString(R.string.edit_gender_female_label);
                // An empty field saves age 0, meaning "not set", rather than an error.
                int age = 0;
                String ageStr = ageInput.getText().toString().trim();
                if (!TextUtils.isEmpty(ageStr)) {
                    try {
                        // Values too large for an int, such as "99999999999", throw
                        // NumberFormatException and show the generic invalid-age error. In-range
                        // numbers outside 1 to 150 get the range error.
                        age = Integer.parseInt(ageStr);
                        if (age < 1 || age > 150) {
                            ageInput.setError(context.getString(R.string.edit_valid_age_range));
                            return;
                        }
                    } catch (NumberFormatException e) {
                        ageInput.setError(context.getString(R.string.edit_valid_age));
                        return;
                    }
                }

                // Age is checked before nickname, so with both invalid only the age error shows on
                // this tap.
                if (TextUtils.isEmpty(nickname)) {
                    nicknameInput.setError(context.getString(R.string.edit_nickname_required));
                    return;
                }

                // Save to SharedPreferences
                prefs.edit()
                        .putString(KEY_NICKNAME, nickname)
                        .putString(KEY_GENDER, gender)
                        .putInt(KEY_AGE, age)
                        .apply();

                // Sync to server (fire-and-forget, does not block UI)
                // The local prefs are already written before this point. A failed sync leaves the
                // local edit in place.
                TokenManager tm = TokenManager.getInstance(context);
                // Only the nickname is sent, with null as the request's second argument; gender
                // and age never leave the device here.
                if (tm.isLoggedIn()) {
                    ApiClient.getInstance().getService()
                            .updateProfile(new UpdateProfileRequest(nickname, null))
                            .enqueue(new Callback<ApiResult<LoginResponse.UserInfo>>() {
                        @Override
                        public void onResponse(Call<ApiResult<LoginResponse.UserInfo>> call,
                                               Response<ApiResult<LoginResponse.UserInfo>> response) {
                            // Counts as success only when the HTTP status, a non-null body and the
                            // body's own success flag all agree; the returned user info then
                            // replaces the stored copy.
                            if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                                tm.saveUserInfo(response.body().data);
                            } else {
                                int httpCode = response.code();
                                Log.w("EditProfile", "updateProfile failed: httpCode=" + httpCode
                                        + " code=" + (response.body() != null ? response.body().code : response.code()));
                                // Auth failures are only logged. The isLoggedIn check tells apart
                                // tokens already cleared elsewhere from tokens still present.
                                if (httpCode == 401 || httpCode == 403) {
                                    if (!tm.isLoggedIn()) {
                                        // Tokens already cleared
                                        Log.w("EditProfile", "Auth expired, tokens already cleared");
                                    } else {
                                        // Do not clear tokens here; the next request retries
                                        Log.w("EditProfile", "Auth required, will retry on next request");
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiResult<LoginResponse.UserInfo>> call, Throwable t) {
                            // Network errors are logged only; the local save stands.
                            Log.w("EditProfile", "updateProfile network error", t);
                        }
                    });
                }

                // Runs right after enqueueing, so the dialog closes before any server reply and
                // the listener sees the local values.
                dialog.dismiss();

                if (listener != null) {
                    listener.onSaved(nickname, gender, age);
                }
            }
        });

        dialog.show();
    }

    /**
     * Returns "" when no nickname was ever saved.
     */
    public static String getSavedNickname(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_NICKNAME, "");
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. At density 2.75, 24 dp is 66.0 px;
     * at density 1.5, 7 dp is 10.5, which becomes 11 instead of 10.
     */
    static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
