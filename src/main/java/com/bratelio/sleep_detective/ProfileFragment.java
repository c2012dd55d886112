/*
 * Drives the profile tab: it inflates a scroll layout, adds a row of four points entries built in
 * code, and switches between logged-in and logged-out views. Login state is held in two places,
 * the TokenManager and a legacy preferences file, and loadLoginState reconciles them, with
 * TokenManager winning, whenever the fragment resumes or is unhidden. The isLoggedIn and userPhone
 * fields hold that result and gate editing and syncing. Sync runs as two chained steps: unsynced
 * local records are uploaded, and only on success are the last 30 days of server records
 * downloaded and merged by clientId. Results reach the user through MainActivity's toast.
 */
package com.bratelio.sleep_detective;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bratelio.sleep_detective.mall.EarnPointsRequest;
import com.bratelio.sleep_detective.mall.EarnPointsResult;
import com.bratelio.sleep_detective.network.AnonymousSyncManager;
import com.bratelio.sleep_detective.network.ApiClient;
import com.bratelio.sleep_detective.network.ApiResult;
import com.bratelio.sleep_detective.network.ServerSleepRecord;
import com.bratelio.sleep_detective.network.TokenManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 个人中心Fragment
 * 展示用户登录状态、编辑资料、数据同步、健康信息、设置、登出等功能入口。
 * 包含积分行（签到、玩法、积分、商城），未登录时显示登录提示区域。
 */
public class ProfileFragment extends Fragment {

    // 登录状态SP文件名
    private static final String PREFS_NAME = "user_login_prefs";
    // SP键：是否已登录
    private static final String KEY_IS_LOGGED_IN = "is_logged_in";
    // SP键：用户手机号
    private static final String KEY_USER_PHONE = "user_phone";

    // 用户头像
    private ImageView ivAvatar;
    // 头像容器
    private FrameLayout flAvatarContainer;
    // 用户名显示
    private TextView tvUsername;
    // 登录提示文字
    private TextView tvLoginTip;
    // 登录按钮
    private Button btnLogin;

    // 编辑资料入口
    private LinearLayout itemEditProfile;
    // 数据同步入口
    private LinearLayout itemDataSync;
    // 健康信息入口
    private LinearLayout itemHealth;
    // 科普百科入口
    private LinearLayout itemEncyclopedia;
    // 设置入口
    private LinearLayout itemSettings;
    // 登出按钮区域
    private LinearLayout itemLogout;

    // 积分行容器（动态构建）
    private LinearLayout pointsRow;

    // 是否已登录
    private boolean isLoggedIn = false;
    // 用户手机号（已登录时有效）
    private String userPhone = "";

    // 睡眠数据库助手
    private SleepDatabaseHelper dbHelper;

    /** 创建Fragment的视图，加载布局文件 */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching. onViewCreated later casts this root to ScrollView, so the
        // layout's root must be a ScrollView whose first child is a LinearLayout.
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    /** 视图创建完成后初始化各控件和事件监听 */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Taken from the shared singleton and released in onDestroyView. mergeServerRecords
        // fetches its own instance rather than reading this field.
        dbHelper = SleepDatabaseHelper.getInstance(requireContext());

        // Order matters: views must be bound before listeners are attached. pointsRow must also
        // exist before updateLoginUI touches it from onResume.
        initViews(view);
        // The cast chain throws ClassCastException if the root is not a ScrollView or its first
        // child is not a LinearLayout.
        buildPointsRows((LinearLayout) ((ScrollView) view).getChildAt(0));
        setupClickListeners();
    }

    /** 初始化布局中的各控件引用 */
    private void initViews(View view) {
        ivAvatar = view.findViewById(R.id.iv_avatar);
        flAvatarContainer = view.findViewById(R.id.fl_avatar_container);
        tvUsername = view.findViewById(R.id.tv_username);
        tvLoginTip = view.findViewById(R.id.tv_login_tip);
        btnLogin = view.findViewById(R.id.btn_login);
        itemEditProfile = view.findViewById(R.id.item_edit_profile);
        itemDataSync = view.findViewById(R.id.item_data_sync);
        itemHealth = view.findViewById(R.id.item_health);
        itemEncyclopedia = view.findViewById(R.id.item_encyclopedia);
        itemSettings = view.findViewById(R.id.item_settings);
        itemLogout = view.findViewById(R.id.item_logout);
    }

    /* ========== 积分行构建 ========== */

    /**
     * 构建签到、积分玩法、积分、商城四个积分入口
     * @param container 父容器（通常是ScrollView的第一个子View）
     */
    private void buildPointsRows(LinearLayout container) {
        Context ctx = requireContext();
        // Spacing values are converted once here; at a density of 2.0, dp16 becomes 32 px.
        int dp16 = dpToPx(16);
        int dp12 = dpToPx(12);
        int dp8 = dpToPx(8);
        int textPrimary = ContextCompat.getColor(ctx, R.color.text_primary);
        int accentBlue = ContextCompat.getColor(ctx, R.color.accent_blue);
        int textHint = ContextCompat.getColor(ctx, R.color.text_hint);

        // 积分行
        pointsRow = new LinearLayout(ctx);
        pointsRow.setOrientation(LinearLayout.HORIZONTAL);
        pointsRow.setGravity(Gravity.CENTER);
        pointsRow.setPadding(dp16, dp16, dp16, dp12);
        pointsRow.setBackgroundResource(R.drawable.bg_card);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins of 16 dp at the sides and 8 dp above and below separate the card from its
        // neighbours in the column.
        rowLp.setMargins(dp16, dp8, dp16, dp8);
        pointsRow.setLayoutParams(rowLp);

        // Check-in is built separately because its label and click behaviour depend on the stored
        // check-in date. The other three entries share createGridItem.
        LinearLayout checkInItem = buildCheckInItem(ctx, accentBlue, textHint, textPrimary);
        pointsRow.addView(checkInItem);

        // Each entry has weight 1, so the four items split the row width equally.
        pointsRow.addView(createGridItem(ctx, android.R.drawable.ic_menu_info_details,
                ctx.getString(R.string.points_play_label), accentBlue, textPrimary,
                v -> startActivity(new Intent(requireContext(), PointsPlayActivity.class))));
        pointsRow.addView(createGridItem(ctx, R.drawable.ic_points,
                ctx.getString(R.string.points_my_points), accentBlue, textPrimary,
                v -> navigateTo("points_history")));
        pointsRow.addView(createGridItem(ctx, R.drawable.ic_mall,
                ctx.getString(R.string.points_mall), accentBlue, textPrimary,
                v -> navigateTo("mall")));

        // 子View多于一个时插入到索引1，否则追加到末尾
        if (container.getChildCount() > 1) {
            container.addView(pointsRow, 1);
        } else {
            container.addView(pointsRow);
        }
        // 默认隐藏，登录后显示
        pointsRow.setVisibility(View.GONE);
    }

    /**
     * 构建签到入口控件，通过SharedPreferences记录签到日期防止重复签到
     */
    private LinearLayout buildCheckInItem(Context ctx, int accentBlue, int textHint, int textPrimary) {
        // The 8 dp padding is used both for the item padding and for the gap above the label.
        int iconSizePx = dpToPx(40);
        int paddingPx = dpToPx(8);

        LinearLayout item = new LinearLayout(ctx);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        item.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        // Resolves the theme's selectableItemBackground so the item shows the platform touch
        // highlight. Passing resolveRefs as true yields a drawable resource id.
        TypedValue outVal = new TypedValue();
        ctx.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outVal, true);
        item.setBackgroundResource(outVal.resourceId);
        item.setClickable(true);
        item.setFocusable(true);
        item.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

        // Icon
        FrameLayout iconWrapper = new FrameLayout(ctx);
        // A 40 dp box holds a centred 24 dp icon, leaving (40 − 24) / 2 = 8 dp of background on
        // each side.
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconSizePx, iconSizePx);
        iconWrapper.setLayoutParams(iconLp);
        iconWrapper.setBackgroundResource(R.drawable.bg_icon_light);

        ImageView icon = new ImageView(ctx);
        FrameLayout.LayoutParams iconInner = new FrameLayout.LayoutParams(
                dpToPx(24), dpToPx(24), Gravity.CENTER);
        icon.setLayoutParams(iconInner);
        icon.setImageResource(android.R.drawable.ic_menu_today);
        icon.setColorFilter(accentBlue);
        iconWrapper.addView(icon);
        item.addView(iconWrapper);

        // Label
        TextView label = new TextView(ctx);
        // The label text is set further down, once the stored check-in date is known.
        label.setTextSize(13);
        label.setTextColor(textPrimary);
        label.setGravity(Gravity.CENTER);
        label.setPadding(0, paddingPx, 0, 0);
        item.addView(label);

        // Check if already checked in today
        SharedPreferences prefs = ctx.getSharedPreferences("checkin_prefs", Context.MODE_PRIVATE);
        // The date is an eight-digit day stamp in the device's default time zone, so the day
        // changes at local midnight. Only equality is tested, so comparing strings is enough.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault())
                .format(new Date());
        String lastDate = prefs.getString("last_checkin_date", "");
        // When today's stamp matches, the item is shown greyed and gets no click listener. The
        // request cannot be sent again until the view is rebuilt on a later day.
        if (today.equals(lastDate)) {
            label.setText(R.string.points_checked_in);
            label.setTextColor(textHint);
            icon.setColorFilter(textHint);
        } else {
            label.setText(R.string.points_checkin);
            // The listener captures prefs, label and icon from this build call, so it updates the
            // same views it was created with.
            item.setOnClickListener(v -> {
                // Re-check in case already checked in today
                String todayDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault())
                        .format(new Date());
                // The outer check ran only at build time, so the preference is read again here.
                // This ignores a tap that comes after a successful check-in.
                if (todayDate.equals(prefs.getString("last_checkin_date", ""))) return;
                // Taps wait for this request's answer, so one check-in sends one request.
                item.setClickable(false);

                // Retrofit's blocking execute is used, so the request runs on a new thread to keep
                // it off the main thread.
                new Thread(() -> {
                    try {
                        Response<ApiResult<EarnPointsResult>> resp =
                                ApiClient.getInstance()
                                        .getService()
                                        .earnPoints(new EarnPointsRequest(10, "每日签到", 0L))
                                        .execute();
                        // Three conditions must all hold: an HTTP success code, a non-null body,
                        // and the body's own success flag. Only then is the date stored; otherwise
                        // the item stays tappable for another try.
                        if (resp.isSuccessful() && resp.body() != null && resp.body().isSuccess()) {
                            prefs.edit().putString("last_checkin_date", todayDate).apply();
                            // View changes are posted back to the main thread. setClickable(false)
                            // makes the item ignore further taps for the rest of this view's life.
                            requireActivity().runOnUiThread(() -> {
                                label.setText(R.string.points_checked_in);
                                label.setTextColor(textHint);
                                icon.setColorFilter(textHint);
                                item.setClickable(false);
                                showToast(getString(R.string.points_checkin_success));
                            });
                            return;
                        }
                    } catch (Exception ignored) {}
                    // Failed: the item takes taps again for another try, and the user is told.
                    if (getActivity() != null) getActivity().runOnUiThread(() -> {
                        item.setClickable(true);
                        if (isAdded()) showToast(getString(R.string.network_error));
                    });
                }).start();
            });
        }
        return item;
    }

    /**
     * 创建积分区的单个入口控件（图标+文字）
     */
    private LinearLayout createGridItem(Context ctx, int iconRes, String title,
                                        int accentBlue, int textPrimary,
                                        View.OnClickListener listener) {
        // Builds the same 40 dp icon box and 13 sp label as the check-in item. The caller supplies
        // the icon, the title and the click listener.
        int iconSizePx = dpToPx(40);
        int paddingPx = dpToPx(8);

        LinearLayout item = new LinearLayout(ctx);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        // Width 0 with weight 1 lets LinearLayout give each of the four entries an equal share of
        // the row's width.
        item.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TypedValue outVal = new TypedValue();
        ctx.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outVal, true);
        item.setBackgroundResource(outVal.resourceId);
        item.setClickable(true);
        item.setFocusable(true);
        item.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        item.setOnClickListener(listener);

        // Icon
        FrameLayout iconWrapper = new FrameLayout(ctx);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconSizePx, iconSizePx);
        iconWrapper.setLayoutParams(iconLp);
        iconWrapper.setBackgroundResource(R.drawable.bg_icon_light);

        ImageView icon = new ImageView(ctx);
        FrameLayout.LayoutParams iconInner = new FrameLayout.LayoutParams(
                dpToPx(24), dpToPx(24), Gravity.CENTER);
        icon.setLayoutParams(iconInner);
        icon.setImageResource(iconRes);
        icon.setColorFilter(accentBlue);
        iconWrapper.addView(icon);
        item.addView(iconWrapper);

        // Label
        TextView label = new TextView(ctx);
        label.setText(title);
        label.setTextSize(13);
        label.setTextColor(textPrimary);
        label.setGravity(Gravity.CENTER);
        label.setPadding(0, paddingPx, 0, 0);
        item.addView(label);

        return item;
    }

    /** dp转px工具方法 */
    private int dpToPx(int dp) {
        float density = requireContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. At density 1.5, 3 dp gives 4.5
        // + 0.5 = 5.0, so 5 px. This needs an attached fragment, because requireContext throws
        // otherwise.
        return (int) (dp * density + 0.5f);
    }

    /* ========== 登录状态管理 ========== */

    /** 从共享偏好中加载登录状态 */
    private void loadLoginState() {
        // 优先从TokenManager读取
        TokenManager tokenManager = TokenManager.getInstance(requireContext());
        // TokenManager is the authority here. The legacy prefs are only ever corrected to match
        // it, never the reverse.
        boolean actualLoggedIn = tokenManager.isLoggedIn();

        // 如果TokenManager说已登录，同步到旧的SharedPreferences
        SharedPreferences prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean prefsLoggedIn = prefs.getBoolean(KEY_IS_LOGGED_IN, false);

        if (actualLoggedIn) {
            isLoggedIn = true;
            userPhone = tokenManager.getUserPhone();
            // 同步到旧的prefs
            if (!prefsLoggedIn || userPhone.isEmpty()) {
                prefs.edit()
                        .putBoolean(KEY_IS_LOGGED_IN, true)
                        .putString(KEY_USER_PHONE, userPhone)
                        .apply();
            }
        } else {
            // This branch always ends logged out. If prefs already said false, isLoggedIn is
            // false; if prefs said true, the block below resets both fields and the file.
            isLoggedIn = prefsLoggedIn;
            userPhone = prefs.getString(KEY_USER_PHONE, "");
            // TokenManager未登录但旧prefs还认为登录了 → 同步为未登录
            if (prefsLoggedIn) {
                prefs.edit()
                        .putBoolean(KEY_IS_LOGGED_IN, false)
                        .putString(KEY_USER_PHONE, "")
                        .apply();
                isLoggedIn = false;
                userPhone = "";
            }
        }
    }

    /** 保存登录状态到共享偏好 */
    private void saveLoginState(String phone) {
        // Writes the legacy file and the in-memory fields together, so updateLoginUI can run at
        // once without reloading.
        SharedPreferences prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit()
                .putBoolean(KEY_IS_LOGGED_IN, true)
                .putString(KEY_USER_PHONE, phone)
                .apply();
        isLoggedIn = true;
        userPhone = phone;
    }

    /** 清除登录状态 */
    private void clearLoginState() {
        SharedPreferences prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Besides the login flags, this resets nickname, gender, age (to 0) and user_id (to 0) in
        // the same file, so a later login does not start with the previous values.
        prefs.edit()
                .putBoolean(KEY_IS_LOGGED_IN, false)
                .putString(KEY_USER_PHONE, "")
                .putString("user_nickname", "")
                .putString("user_gender", "")
                .putInt("user_age", 0)
                .putLong("user_id", 0)
                .apply();
        // 同步清除 Token
        TokenManager.getInstance(requireContext()).clearTokens();
        // The fields are reset last, so any UI update after this call reads the logged-out state.
        isLoggedIn = false;
        userPhone = "";
    }

    /**
     * 根据登录状态更新UI显示。
     * 已登录：显示用户名、头像、积分行、登出按钮，隐藏登录提示和按钮。
     * 未登录：显示未登录用户名、登录提示和按钮，隐藏积分行和登出按钮。
     */
    private void updateLoginUI() {
        // pointsRow is created in onViewCreated, so this must only run after the view is built.
        if (isLoggedIn) {
            // 优先使用本地编辑的昵称（服务器副本要等接口返回才更新），其次TokenManager中的昵称，最后使用脱敏手机号
            String nickname = EditProfileDialog.getSavedNickname(requireContext());
            if (!nickname.isEmpty()) {
                tvUsername.setText(nickname);
            } else {
                String accountNickname = TokenManager.getInstance(requireContext()).getUserNickname();
                if (!accountNickname.isEmpty()) {
                    tvUsername.setText(accountNickname);
                } else {
                    // maskPhone returns values that are not 11 characters long unchanged, so an
                    // empty phone shows an empty username.
                    tvUsername.setText(maskPhone(userPhone));
                }
            }
            tvLoginTip.setVisibility(View.GONE);
            btnLogin.setVisibility(View.GONE);
            itemLogout.setVisibility(View.VISIBLE);
            flAvatarContainer.setVisibility(View.VISIBLE);
            pointsRow.setVisibility(View.VISIBLE);
        } else {
            tvUsername.setText(R.string.unlogged_user);
            tvLoginTip.setVisibility(View.VISIBLE);
            btnLogin.setVisibility(View.VISIBLE);
            itemLogout.setVisibility(View.GONE);
            flAvatarContainer.setVisibility(View.GONE);
            pointsRow.setVisibility(View.GONE);
        }
    }

    /**
     * 手机号脱敏处理，中间4位替换为*号。
     * @param phone 11位手机号
     * @return 脱敏后的手机号
     */
    private String maskPhone(String phone) {
        // An 11-character input keeps characters 0–2 and 7–10, so 12345678901 becomes 123****8901.
        // Any other length, including empty, is returned as is.
        if (phone.length() == 11) {
            return phone.substring(0, 3) + "****" + phone.substring(7);
        }
        return phone;
    }

    /** 设置所有交互事件监听 */
    private void setupClickListeners() {
        btnLogin.setOnClickListener(v -> {
            // 弹出登录对话框，成功后合并匿名数据到用户账户
            LoginDialog.show(requireContext(), user -> {
                saveLoginState(user.phone);
                // user_id is stored only for a positive id. Otherwise the file keeps whatever
                // value it already holds, which is 0 after a logout.
                if (user.id > 0) {
                    requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                            .edit().putLong("user_id", user.id).apply();
                }
                new AnonymousSyncManager(requireContext()).mergeToUser();
                updateLoginUI();
                showToast(getString(R.string.login_success));
            });
        });

        itemEditProfile.setOnClickListener(v -> {
            // This gate reads the cached field, which reflects the last refreshState, login or
            // logout in this fragment.
            if (!isLoggedIn) {
                showToast(getString(R.string.please_login_first));
                return;
            }
            EditProfileDialog.show(requireContext(), (nickname, gender, age) -> {
                // Re-reads the nicknames so the header shows the name just saved.
                updateLoginUI();
                showToast(getString(R.string.edit_profile_saved));
            });
        });

        itemDataSync.setOnClickListener(v -> {
            if (!isLoggedIn) {
                showToast(getString(R.string.please_login_first));
                return;
            }
            // 1. 上传本地未同步的记录到服务器
            showToast("正在同步数据...");
            // The download is chained inside onSuccess, so it never runs when the upload fails.
            new SyncManager(requireContext()).uploadUnsyncedRecords(new SyncManager.SyncCallback() {
                @Override
                public void onSuccess(int syncedCount) {
                    Log.d("Sync", "upload success, count=" + syncedCount);
                    // 2. 上传成功后，从服务器下载最近30天记录并合并
                    downloadServerRecords();
                }

                @Override
                public void onFailure(String error) {
                    Log.w("Sync", "upload failed: " + error);
                    // The user may have left meanwhile: nothing to show then.
                    if (getActivity() == null) return;
                    // The failure path moves to the main thread before touching views or state
                    // used by the UI.
                    getActivity().runOnUiThread(() -> {
                        // 错误信息提示登录已过期时，自动退出登录
                        if (error != null && error.contains("登录已过期")) {
                            clearLoginState();
                            updateLoginUI();
                        }
                        showToast("同步失败: " + error);
                    });
                }
            });
        });

        itemHealth.setOnClickListener(v ->
                startActivity(new Intent(requireContext(), HealthActivity.class)));

        itemEncyclopedia.setOnClickListener(v ->
                startActivity(new Intent(requireContext(), EncyclopediaActivity.class)));

        // Settings is reached through MainActivity; under any other host activity the tap does
        // nothing.
        itemSettings.setOnClickListener(v -> {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).navigateToSettings();
            }
        });

        itemLogout.setOnClickListener(v -> {
            // Logout happens only after confirmation. Cancel passes a null listener, which just
            // dismisses the dialog.
            new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.confirm_logout_title)
                    .setMessage(R.string.confirm_logout_message)
                    .setPositiveButton(R.string.confirm_yes, (dialog, which) -> {
                        clearLoginState();
                        updateLoginUI();
                        showToast(getString(R.string.logout_success));
                    })
                    .setNegativeButton(R.string.confirm_cancel, null)
                    .show();
        });
    }

    /**
     * 导航到积分兑换/历史页面
     * @param target 目标页面类型 mall/points_history
     */
    private void navigateTo(String target) {
        // Unknown target strings and hosts other than MainActivity are ignored without error.
        if (getActivity() instanceof MainActivity) {
            switch (target) {
                case "mall":
                    ((MainActivity) getActivity()).showMall();
                    break;
                case "points_history":
                    ((MainActivity) getActivity()).showPointsHistory();
                    break;
            }
        }
    }

    // ========== 数据同步：下载服务器记录 ==========

    /**
     * 从服务器拉取最近30天的睡眠记录。
     * 请求到的记录通过clientId与本地数据比对：
     * 不存在则作为新记录插入，已存在则跳过。
     */
    private void downloadServerRecords() {
        long endMs = System.currentTimeMillis();
        // The window reaches back 30 × 24 × 3600 × 1000 = 2,592,000,000 ms. The 30L literal keeps
        // the product in long arithmetic, since it exceeds Integer.MAX_VALUE (2,147,483,647).
        long startMs = endMs - 30L * 24 * 3600 * 1000;
        // Both bounds are formatted in Asia/Shanghai time with no zone suffix, as SyncManager
        // sends them. mergeServerRecords parses server times with the same pattern and zone.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        String startDate = fmt.format(new Date(startMs));
        String endDate = fmt.format(new Date(endMs));

        // enqueue delivers the callback asynchronously, so this method returns before any merge
        // happens.
        ApiClient.getInstance()
                .getService()
                .getRecords(startDate, endDate)
                .enqueue(new Callback<ApiResult<List<ServerSleepRecord>>>() {
                    @Override
                    public void onResponse(Call<ApiResult<List<ServerSleepRecord>>> call,
                                           Response<ApiResult<List<ServerSleepRecord>>> response) {
                        Log.d("Sync", "getRecords response: isSuccessful=" + response.isSuccessful()
                                + ", body=" + (response.body() != null ? "present" : "null"));
                        // Left before the answer came: the next sync downloads the nights again.
                        if (!isAdded()) return;
                        if (response.body() != null) {
                            Log.d("Sync", "getRecords code=" + response.body().code
                                    + ", dataSize=" + (response.body().data != null ? response.body().data.size() : 0));
                        }
                        // A merge needs HTTP success, a body, and the body's success flag.
                        // Anything else reports a failure message instead.
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            List<ServerSleepRecord> records = response.body().data;
                            mergeServerRecords(records);
                        } else {
                            int code = response.code();
                            Log.w("Sync", "getRecords failed: httpCode=" + code + ", bizCode="
                                    + (response.body() != null ? response.body().code : "null")
                                    + ", message=" + response.message());
                            String detail = response.message();
                            // For 401 or 403 the message depends on TokenManager: a generic
                            // network-error text if still logged in, otherwise an expired-login
                            // text. Other codes show the HTTP reason phrase.
                            if (code == 401 || code == 403) {
                                detail = TokenManager
                                        .getInstance(requireContext()).isLoggedIn()
                                        ? "网络异常，请稍后重试" : "登录已过期，请重新登录";
                            }
                            final String msg = detail;
                            getActivity().runOnUiThread(() -> {
                                showToast("下载服务器记录失败: " + msg);
                            });
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResult<List<ServerSleepRecord>>> call, Throwable t) {
                        Log.e("Sync", "getRecords onFailure: " + t.getMessage(), t);
                        if (!isAdded()) return;
                        getActivity().runOnUiThread(() -> {
                            showToast("下载服务器记录失败: " + t.getMessage());
                        });
                    }
                });
    }

    /**
     * 将服务器返回的睡眠记录合并到本地数据库。
     * 通过clientId判断重复，不存在的记录以新记录写入并设为已同步。
     * @param records 服务器返回的睡眠记录列表
     */
    private void mergeServerRecords(List<ServerSleepRecord> records) {
        // Null or empty data still counts as a finished sync and shows the completion message.
        if (records == null || records.isEmpty()) {
            getActivity().runOnUiThread(() -> {
                showToast("数据同步完成");
            });
            return;
        }

        SleepDatabaseHelper db = SleepDatabaseHelper.getInstance(requireContext());
        // 获取所有本地记录，按clientId建立索引
        Map<String, SleepRecord> localByClientId = new HashMap<>();
        // Every local record is loaded, not just the last 30 days, so a server record already
        // stored from any period is recognised.
        for (SleepRecord local : db.getAllRecords()) {
            // Local records without a clientId cannot be matched and are left out of the index.
            if (local.clientId != null && !local.clientId.isEmpty()) {
                localByClientId.put(local.clientId, local);
            }
        }

        int insertedCount = 0;
        for (ServerSleepRecord server : records) {
            // Server records with no clientId are skipped, because there would be no key to
            // recognise them on the next sync.
            if (server.clientId == null || server.clientId.isEmpty()) continue;
            // Existing records are never overwritten; the local copy wins even if the server
            // values differ.
            if (localByClientId.containsKey(server.clientId)) continue;

            // 本地不存在该记录，作为新记录插入
            SleepRecord record = new SleepRecord();
            record.clientId = server.clientId;
            record.synced = true; // 服务器的数据已同步
            record.score = server.score;
            record.snoreCount = server.snoreCount;
            record.talkCount = server.talkCount;
            record.turnCount = server.turnCount;
            record.wakeCount = server.wakeCount;
            record.coughCount = server.coughCount;
            record.apneaCount = server.apneaCount;

            // 解析时间
            try {
                // Times are parsed in Asia/Shanghai time with the pattern the request used. A null or
                // unparseable string sets both times to 0 instead of dropping the record.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                fmt.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
                record.startTime = fmt.parse(server.startTime).getTime();
                record.endTime = fmt.parse(server.endTime).getTime();
            } catch (Exception e) {
                record.startTime = 0;
                record.endTime = 0;
            }

            db.addRecord(record);
            insertedCount++;
        }

        // Copied to a final local so the lambda can capture it. For example, 5 server records with
        // 2 already local and 1 lacking a clientId give a count of 2.
        final int count = insertedCount;
        getActivity().runOnUiThread(() -> {
            String msg = count > 0
                    ? "数据同步完成，下载了 " + count + " 条新记录"
                    : "数据同步完成";
            showToast(msg);
        });
    }

    // ========== 静默登出 ==========

    /**
     * 登录失效时调用。
     * 静默清除登录状态并更新UI，不弹提示。
     */
    public void onAuthExpired() {
        // Returns early when the fragment is not attached, since clearLoginState and updateLoginUI
        // need a context and views.
        if (!isAdded()) return;
        clearLoginState();
        updateLoginUI();
    }

    /** 通过MainActivity显示Toast提示 */
    private void showToast(String msg) {
        // If the host is not MainActivity, the message is dropped silently.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showToast(msg);
        }
    }

    /* ========== 生命周期 ========== */

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up login changes made while this fragment was not in
        // front.
        refreshState();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A fragment shown again through hide/show does not get onResume, so becoming visible also
        // triggers a refresh.
        if (!hidden) {
            refreshState();
        }
    }

    /** 刷新登录状态并更新UI */
    private void refreshState() {
        // Loading must come first, because updateLoginUI reads only the fields that loadLoginState
        // sets.
        loadLoginState();
        updateLoginUI();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The helper reference is dropped with the view. onViewCreated fetches it again if the
        // view is recreated.
        dbHelper = null;
    }
}
