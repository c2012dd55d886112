/*
 * Builds a phone-number login dialog entirely in code, with a phone field, a code field beside a
 * send-code button, and a login button. The send-code button checks the phone, posts a
 * verification-code request and starts a 60-second resend countdown driven by a main-looper
 * Handler and a shared one-element counter. The login button checks both fields and posts the
 * login request. On success it stores the returned tokens, builds a User from the response, closes
 * the dialog and passes the User to the caller's listener. Login itself does not require that a
 * code was requested first; it only checks the code field is non-empty.
 */
package com.bratelio.sleep_detective;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bratelio.sleep_detective.network.ApiClient;
import com.bratelio.sleep_detective.network.ApiResult;
import com.bratelio.sleep_detective.network.LoginRequest;
import com.bratelio.sleep_detective.network.LoginResponse;
import com.bratelio.sleep_detective.network.SendCodeRequest;
import com.bratelio.sleep_detective.network.TokenManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginDialog {

    /**
     * Callback invoked once per successful login, after the dialog has been dismissed; it receives
     * the User built from the login response.
     */
    public interface OnLoginListener {
        void onLoginSuccess(User user);
    }

    /**
     * Creates, wires and shows a new dialog on every call; nothing is kept between calls, so each
     * dialog has its own countdown and listeners.
     */
    public static void show(Context context, OnLoginListener listener) {
        Dialog dialog = new Dialog(context, R.style.Theme_Sleep_detective);
        // Must run before setContentView below, because Android rejects window feature requests
        // once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 24dp is reused as the root padding and as the horizontal padding inside both input
        // fields.
        int padding = EditProfileDialog.dpToPx(context, 24);
        int textColor = ContextCompat.getColor(context, R.color.text_primary);
        int bgColor = ContextCompat.getColor(context, R.color.card_bg);
        int primaryColor = ContextCompat.getColor(context, R.color.accent_blue);
        int whiteColor = ContextCompat.getColor(context, R.color.white);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(bgColor);

        TextView title = new TextView(context);
        title.setText("手机号登录");
        title.setTextSize(20);
        title.setTextColor(textColor);
        title.getPaint().setFakeBoldText(true);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        EditText phoneInput = new EditText(context);
        phoneInput.setHint("请输入手机号");
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneInput.setTextSize(16);
        LinearLayout.LayoutParams lpPhone = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lpPhone.topMargin = EditProfileDialog.dpToPx(context, 20);
        phoneInput.setLayoutParams(lpPhone);
        phoneInput.setPadding(padding, EditProfileDialog.dpToPx(context, 14),
                padding, EditProfileDialog.dpToPx(context, 14));
        phoneInput.setBackgroundResource(R.drawable.bg_input_field);
        root.addView(phoneInput);

        LinearLayout codeRow = new LinearLayout(context);
        codeRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lpCodeRow = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lpCodeRow.topMargin = EditProfileDialog.dpToPx(context, 12);
        codeRow.setLayoutParams(lpCodeRow);

        EditText codeInput = new EditText(context);
        codeInput.setHint("请输入验证码");
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.setTextSize(16);
        // Width 0 with weight 1 lets the code field take all the row width left after the
        // wrap-content send button.
        LinearLayout.LayoutParams lpCodeInput = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        codeInput.setLayoutParams(lpCodeInput);
        codeInput.setPadding(padding, EditProfileDialog.dpToPx(context, 14),
                padding, EditProfileDialog.dpToPx(context, 14));
        codeInput.setBackgroundResource(R.drawable.bg_input_field);
        codeRow.addView(codeInput);

        Button btnSendCode = new Button(context);
        btnSendCode.setText("获取验证码");
        btnSendCode.setTextSize(14);
        btnSendCode.setTextColor(whiteColor);
        btnSendCode.setBackgroundColor(primaryColor);
        LinearLayout.LayoutParams lpSend = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lpSend.leftMargin = EditProfileDialog.dpToPx(context, 12);
        btnSendCode.setLayoutParams(lpSend);
        btnSendCode.setAllCaps(false);
        codeRow.addView(btnSendCode);
        root.addView(codeRow);

        Button btnLogin = new Button(context);
        btnLogin.setText("登录");
        btnLogin.setTextSize(16);
        btnLogin.setTextColor(whiteColor);
        btnLogin.setBackgroundColor(primaryColor);
        LinearLayout.LayoutParams lpLogin = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lpLogin.topMargin = EditProfileDialog.dpToPx(context, 20);
        btnLogin.setLayoutParams(lpLogin);
        btnLogin.setAllCaps(false);
        root.addView(btnLogin);

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            // Fixes the dialog at 320dp wide, with height following the content; the null check
            // skips sizing if the dialog has no window.
            window.setLayout(EditProfileDialog.dpToPx(context, 320),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(bgColor));
        }

        // Bound to the main looper so each countdown tick runs on the UI thread, where the button
        // text may be changed.
        Handler handler = new Handler(Looper.getMainLooper());
        // A one-element array because the lambda and the anonymous Runnable can only capture
        // effectively final locals, yet the tick must decrement the count.
        final int[] countdown = {0};

        btnSendCode.setOnClickListener(v -> {
            String phone = phoneInput.getText().toString().trim();
            // Only a minimum length is checked after trimming, so 11 or more characters of any
            // content pass and 10 fail with an error on the field.
            if (phone.length() < 11) {
                phoneInput.setError("请输入正确的手机号");
                return;
            }

            // Disabling the button until the countdown ends means a second tick chain cannot start
            // while one is running.
            btnSendCode.setEnabled(false);
            countdown[0] = 60;
            btnSendCode.setText("已发送(" + countdown[0] + "s)");

            Runnable tick = new Runnable() {
                @Override
                public void run() {
                    // Counting from 60, the first tick after one second shows 59; the tick that
                    // reaches 0 restores the label and re-enables the button, about 60 seconds
                    // after the click.
                    countdown[0]--;
                    if (countdown[0] > 0) {
                        btnSendCode.setText("已发送(" + countdown[0] + "s)");
                        handler.postDelayed(this, 1000);
                    } else {
                        btnSendCode.setText("获取验证码");
                        btnSendCode.setEnabled(true);
                    }
                }
            };
            // The countdown starts before the request returns and keeps running even if sending
            // fails.
            handler.postDelayed(tick, 1000);

            ApiClient.getInstance().getService().sendCode(new SendCodeRequest(phone))
                    .enqueue(new Callback<ApiResult<Void>>() {
                        @Override
                        public void onResponse(Call<ApiResult<Void>> call, Response<ApiResult<Void>> response) {
                            // Any non-2xx status, a missing body or a body whose isSuccess is
                            // false counts as failure; success shows nothing.
                            if (!response.isSuccessful() || response.body() == null || !response.body().isSuccess()) {
                                // Retrofit leaves body null for non-2xx responses, so HTTP errors
                                // show the fixed fallback text, while server-reported failures
                                // show the server's message.
                                String msg = response.body() != null ? response.body().message : "发送失败";
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiResult<Void>> call, Throwable t) {
                            Toast.makeText(context, "网络错误，请检查网络连接", Toast.LENGTH_SHORT).show();
                        }
                    });
        });

        btnLogin.setOnClickListener(v -> {
            String phone = phoneInput.getText().toString().trim();
            String code = codeInput.getText().toString().trim();

            // Same length rule as the send-code button; the code only has to be non-empty.
            if (phone.length() < 11) {
                phoneInput.setError("请输入正确的手机号");
                return;
            }
            if (TextUtils.isEmpty(code)) {
                codeInput.setError("请输入验证码");
                return;
            }

            // Disabled while the request is in flight so repeated taps cannot post duplicate
            // logins; both callbacks restore it.
            btnLogin.setEnabled(false);
            btnLogin.setText("登录中...");

            ApiClient.getInstance().getService().login(new LoginRequest(phone, code))
                    .enqueue(new Callback<ApiResult<LoginResponse>>() {
                        @Override
                        public void onResponse(Call<ApiResult<LoginResponse>> call, Response<ApiResult<LoginResponse>> response) {
                            // Restored before checking the result so the button is usable again on
                            // success and failure alike.
                            btnLogin.setEnabled(true);
                            btnLogin.setText("登录");
                            if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                                LoginResponse loginResp = response.body().data;
                                // Tokens are saved before the dialog closes and before the
                                // listener runs, so onLoginSuccess is called only after saveTokens
                                // has returned.
                                TokenManager.getInstance(context).saveTokens(loginResp);
                                // Arguments follow User's constructor order (phone, nickname, id,
                                // avatar URL), not the field order of the response.
                                User user = new User(loginResp.user.phone, loginResp.user.nickname,
                                        loginResp.user.id, loginResp.user.avatarUrl);
                                dialog.dismiss();
                                // A null listener is allowed; the login still completes and tokens
                                // are still saved.
                                if (listener != null) listener.onLoginSuccess(user);
                            } else {
                                // Same message choice as for sending a code: server message when a
                                // body exists, otherwise the fixed login failure text.
                                String msg = response.body() != null ? response.body().message : "登录失败";
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiResult<LoginResponse>> call, Throwable t) {
                            // Network-level failures get a generic connection message and the
                            // button back, with the entered fields kept for retry.
                            btnLogin.setEnabled(true);
                            btnLogin.setText("登录");
                            Toast.makeText(context, "网络错误，请检查网络连接", Toast.LENGTH_SHORT).show();
                        }
                    });
        });

        // Shown only after every view and listener is attached.
        dialog.show();
    }
}
