/*
 * Shows the logged-in user's points balance, the points earned in the current month and a paged,
 * filterable list of points records, with every view built in code. onCreateView builds the screen
 * through createContentView, which then starts loadBalance and load(1); a successful balance
 * answer triggers loadMonthEarn, which sums this month's earnings from up to 200 records. Pages of
 * 20 records are appended to allItems as the user scrolls the unfiltered list. applyFilter copies
 * the records that match the selected tab into filteredItems, which is the only list the adapter
 * reads. Showing the fragment again after it was hidden clears all of this and reloads from page 1
 * with the first tab selected.
 */
package com.bratelio.sleep_detective;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratelio.sleep_detective.mall.PointsBalance;
import com.bratelio.sleep_detective.mall.PointsRecord;
import com.bratelio.sleep_detective.network.ApiClient;
import com.bratelio.sleep_detective.network.ApiResult;
import com.bratelio.sleep_detective.network.PageResult;
import com.bratelio.sleep_detective.network.TokenManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PointsHistoryFragment extends Fragment {

    /**
     * Created in createContentView; the network callbacks write to them only after checking
     * isAdded.
     */
    private TextView tvBalance, tvMonthEarn, tvEmpty;
    private RecyclerView rv;
    private ProgressBar pb;
    /**
     * Holds the three filter tabs in the order all, earned, spent, so filterTabs[filterType] is
     * the tab that updateTabStyles highlights.
     */
    private final TextView[] filterTabs = new TextView[3];
    private Adapter adapter;

    private int filterType = 0; // 0=全部, 1=获得, 2=消耗
    /**
     * Every record loaded so far across pages, in the order the server returned them; only
     * refreshData empties it.
     */
    private final List<PointsRecord> allItems = new ArrayList<>();
    /**
     * Subset of allItems for the current filter, and the only list the adapter reads.
     */
    private final List<PointsRecord> filteredItems = new ArrayList<>();
    /**
     * page is the last page loaded successfully, hasMore says whether the server total exceeds the
     * records held, and loading says whether a page request is pending.
     */
    private int page = 1; private boolean hasMore = true, loading = false;
    /** The page request whose answer is listed; an older one's answer, after a refresh, is dropped. */
    private Call<ApiResult<PageResult<PointsRecord>>> pageCall;

    /**
     * Reads server timestamps; its zone is set to UTC in createContentView, and both loadMonthEarn
     * and formatTime use it.
     */
    private final SimpleDateFormat isoFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    /**
     * Formats display dates in the device's default zone and locale.
     */
    private final SimpleDateFormat dispFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // If building the screen throws, the exception is logged and a plain TextView shows the
        // stack trace in the error color, so the fragment still returns a view instead of
        // propagating the exception.
        try {
            return createContentView(container);
        } catch (Exception e) {
            Log.e("PointsHistory", "onCreateView crashed", e);
            TextView error = new TextView(requireContext());
            error.setText("崩溃了:\n" + Log.getStackTraceString(e));
            error.setTextSize(12);
            error.setPadding(32, 32, 32, 32);
            error.setTextColor(ContextCompat.getColor(requireContext(), R.color.error));
            return error;
        }
    }

    private View createContentView(ViewGroup container) {
        // Server timestamps are read as UTC; the zone must be set before the requests started at
        // the end of this method reach any parsing in loadMonthEarn or formatTime.
        isoFmt.setTimeZone(TimeZone.getTimeZone("UTC"));

        Context ctx = requireContext();
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.primary_bg));

        // ══════ 渐变头部 ══════
        int blue = ContextCompat.getColor(requireContext(), R.color.accent_blue);
        int blueDark = ContextCompat.getColor(requireContext(), R.color.accent_blue_dark);
        // TL_BR = 从左上到右下的对角线渐变
        GradientDrawable headerBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{blue, blueDark});

        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setBackground(headerBg);
        header.setPadding(dp(20), dp(28), dp(20), dp(28));

        // 第一行：★ 我的积分 ... [本月获得 +50]
        LinearLayout topRow = new LinearLayout(ctx);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);

        // 标题区（★ 我的积分）
        LinearLayout titleRow = new LinearLayout(ctx);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView star = new TextView(ctx);
        star.setText("\u2605");
        star.setTextSize(18);
        star.setTextColor(Color.argb(220, 255, 215, 0));
        star.setPadding(0, 0, dp(6), 0);
        titleRow.addView(star);

        TextView title = new TextView(ctx);
        title.setText(R.string.points_my_points);
        title.setTextSize(17);
        title.setTextColor(Color.argb(250, 255, 255, 255));
        title.setTypeface(null, Typeface.BOLD);
        titleRow.addView(title);

        topRow.addView(titleRow);

        // 间隔
        LinearLayout.LayoutParams spaceLp = new LinearLayout.LayoutParams(0, 0, 1);
        // A zero-size view with weight 1 takes all the spare width and pushes the month pill to
        // the right end of the row.
        topRow.addView(new View(ctx), spaceLp);

        // 本月获得标签（圆角 Pill）
        GradientDrawable pillBg = new GradientDrawable();
        pillBg.setCornerRadius(dp(20));
        pillBg.setColor(Color.argb(50, 255, 255, 255));
        pillBg.setStroke(dp(1), Color.argb(50, 255, 255, 255));
        LinearLayout monthPill = new LinearLayout(ctx);
        monthPill.setOrientation(LinearLayout.HORIZONTAL);
        monthPill.setGravity(Gravity.CENTER_VERTICAL);
        monthPill.setBackground(pillBg);
        monthPill.setPadding(dp(10), dp(5), dp(12), dp(5));

        TextView trendArrow = new TextView(ctx);
        trendArrow.setText("\u2191");
        trendArrow.setTextSize(11);
        trendArrow.setTextColor(Color.argb(220, 255, 255, 255));
        monthPill.addView(trendArrow);

        tvMonthEarn = new TextView(ctx);
        tvMonthEarn.setText(R.string.points_month_earn_zero);
        tvMonthEarn.setTextSize(12);
        tvMonthEarn.setTextColor(Color.WHITE);
        tvMonthEarn.setPadding(dp(4), 0, 0, 0);
        monthPill.addView(tvMonthEarn);

        topRow.addView(monthPill);
        header.addView(topRow);

        // 第二行：[大数字 1500] [分]
        LinearLayout balRow = new LinearLayout(ctx);
        balRow.setOrientation(LinearLayout.HORIZONTAL);
        balRow.setGravity(Gravity.BOTTOM);
        balRow.setPadding(0, dp(12), 0, 0);

        tvBalance = new TextView(ctx);
        // Placeholder until a balance answer succeeds; it stays if the user is not logged in or
        // the request fails.
        tvBalance.setText("--");
        tvBalance.setTextSize(44);
        tvBalance.setTypeface(null, Typeface.BOLD);
        tvBalance.setTextColor(Color.WHITE);
        balRow.addView(tvBalance);

        TextView unit = new TextView(ctx);
        unit.setText(" \u5206");
        unit.setTextSize(18);
        unit.setTextColor(Color.argb(200, 255, 255, 255));
        unit.setPadding(dp(4), 0, 0, dp(4));
        balRow.addView(unit);

        header.addView(balRow);
        root.addView(header);

        // ══════ 明细区标题行 ══════
        LinearLayout divRow = new LinearLayout(ctx);
        divRow.setOrientation(LinearLayout.HORIZONTAL);
        divRow.setGravity(Gravity.CENTER_VERTICAL);
        divRow.setPadding(dp(20), dp(16), dp(20), dp(4));
        divRow.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.card_bg));

        TextView sectionLabel = new TextView(ctx);
        sectionLabel.setText(R.string.points_detail_title);
        sectionLabel.setTextSize(16);
        sectionLabel.setTypeface(null, Typeface.BOLD);
        sectionLabel.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary));
        divRow.addView(sectionLabel);

        // 间隔
        LinearLayout.LayoutParams divSpaceLp = new LinearLayout.LayoutParams(0, 0, 1);
        divRow.addView(new View(ctx), divSpaceLp);

        // Tab 用 LinearLayout 包裹，主题色背景
        GradientDrawable tabBg = new GradientDrawable();
        tabBg.setCornerRadius(dp(20));
        tabBg.setColor(Color.argb(20, Color.red(blue), Color.green(blue), Color.blue(blue)));
        LinearLayout tabGroup = new LinearLayout(ctx);
        tabGroup.setOrientation(LinearLayout.HORIZONTAL);
        tabGroup.setBackground(tabBg);
        tabGroup.setPadding(dp(3), dp(3), dp(3), dp(3));

        String[] tabLabels = {getString(R.string.points_filter_all),
                getString(R.string.points_filter_earn),
                getString(R.string.points_filter_spend)};
        for (int i = 0; i < 3; i++) {
            TextView tab = new TextView(ctx);
            tab.setText(tabLabels[i]);
            tab.setTextSize(12);
            tab.setPadding(dp(12), dp(5), dp(12), dp(5));
            tab.setGravity(Gravity.CENTER);
            tab.setClickable(true);
            tab.setFocusable(true);
            final int idx = i;
            // idx is a per-iteration copy of i, so each listener selects its own tab's filter
            // value.
            tab.setOnClickListener(v -> switchFilter(idx));
            filterTabs[i] = tab;
            tabGroup.addView(tab);
        }
        divRow.addView(tabGroup);
        root.addView(divRow);

        // Tab 样式初始化
        updateTabStyles();

        // ══════ RecyclerView ══════
        rv = new RecyclerView(requireContext());
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Height 0 with weight 1 lets the list take whatever height is left after the header, the
        // title row, the progress bar and the empty text.
        rv.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
        rv.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.card_bg));
        rv.setClipToPadding(false);
        rv.setPadding(dp(16), dp(8), dp(16), dp(16));
        root.addView(rv);

        // Loading
        pb = new ProgressBar(requireContext());
        pb.setVisibility(View.GONE);
        pb.setPadding(0, dp(24), 0, dp(24));
        root.addView(pb);

        // Empty
        tvEmpty = new TextView(requireContext());
        tvEmpty.setText(R.string.points_no_records);
        tvEmpty.setTextSize(14);
        tvEmpty.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_hint));
        tvEmpty.setGravity(Gravity.CENTER);
        tvEmpty.setPadding(0, dp(80), 0, 0);
        tvEmpty.setVisibility(View.GONE);
        root.addView(tvEmpty);

        // Adapter
        adapter = new Adapter();
        rv.setAdapter(adapter);

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(@NonNull RecyclerView r, int dx, int dy) {
                // Paging runs only on downward scrolls of the unfiltered list, while no page
                // request is pending and the last answer reported more records; while a filter is
                // active, nothing more is fetched until the first tab is selected again and the
                // list is scrolled.
                if (dy > 0 && !loading && hasMore && filterType == 0) {
                    LinearLayoutManager lm = (LinearLayoutManager) r.getLayoutManager();
                    // filteredItems equals allItems here because filterType is 0. With 20 records
                    // loaded, showing position 18 or 19 requests page + 1, while position 17 does
                    // not.
                    if (lm != null && lm.findLastVisibleItemPosition() >= allItems.size() - 2) {
                        load(page + 1);
                    }
                }
            }
        });

        // Both requests start as soon as the view exists; the month figure is fetched only after a
        // successful balance answer.
        loadBalance();
        load(1);
        return root;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs when a hide or show transaction brings this fragment back into view, so returning
        // to it reloads the balance and the list.
        if (!hidden) refreshData();
    }

    private void refreshData() {
        // The lists are emptied and the adapter notified before the new requests go out, so stale
        // rows disappear while page 1 loads.
        allItems.clear(); filteredItems.clear();
        page = 1; hasMore = true; filterType = 0;
        updateTabStyles();
        adapter.notifyDataSetChanged();
        loadBalance();
        load(1);
    }

    // ══════ 筛选 ══════

    private void switchFilter(int type) {
        // Selecting the tab that is already active does nothing. A switch only refilters records
        // already in allItems and sends no request.
        if (filterType == type) return;
        filterType = type;
        updateTabStyles();
        applyFilter();
    }

    /**
     * Gives filterTabs[filterType] a new accent-filled rounded background with white text and
     * clears the other two. It reads all three entries, so it must run only after
     * createContentView has built the tabs.
     */
    private void updateTabStyles() {
        int activeColor = ContextCompat.getColor(requireContext(), R.color.accent_blue);
        for (int i = 0; i < 3; i++) {
            TextView tab = filterTabs[i];
            if (i == filterType) {
                GradientDrawable bg = new GradientDrawable();
                bg.setCornerRadius(dp(20));
                bg.setColor(activeColor);
                tab.setBackground(bg);
                tab.setTextColor(Color.WHITE);
            } else {
                tab.setBackground(null);
                tab.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary));
            }
        }
    }

    /**
     * Rebuilds filteredItems from allItems in server order. Type 1 records show under the earned
     * tab and type 2 records under the spent tab; records of any other type appear only under all.
     * Example: types 1, 2, 1 give two earned rows and one spent row.
     */
    private void applyFilter() {
        filteredItems.clear();
        for (PointsRecord pr : allItems) {
            if (filterType == 0) filteredItems.add(pr);
            else if (filterType == 1 && pr.type == 1) filteredItems.add(pr);
            else if (filterType == 2 && pr.type == 2) filteredItems.add(pr);
        }
        adapter.notifyDataSetChanged();
        // The empty text depends only on the filtered list, so a filter with no matches shows it
        // even when records are loaded.
        tvEmpty.setVisibility(filteredItems.isEmpty() ? View.VISIBLE : View.GONE);
    }

    // ══════ 网络 ══════

    private void loadBalance() {
        // Skipped when the fragment is not attached or the user is not logged in, which leaves the
        // balance at its placeholder.
        if (!isAdded() || !TokenManager.getInstance(requireContext()).isLoggedIn()) return;
        ApiClient.getInstance().getService().getPointsBalance().enqueue(
                new Callback<ApiResult<PointsBalance>>() {
                    @Override public void onResponse(@NonNull Call<ApiResult<PointsBalance>> c,
                                                      @NonNull Response<ApiResult<PointsBalance>> r) {
                        // An unusable answer, or one that arrives after the fragment was removed,
                        // is dropped without touching the views.
                        if (!isAdded() || !r.isSuccessful() || r.body() == null || !r.body().isSuccess() || r.body().data == null) return;
                        tvBalance.setText(String.valueOf(r.body().data.balance));
                        // loadMonthEarn is called only from here, so the month figure refreshes
                        // only after a balance answer succeeds.
                        loadMonthEarn();
                    }
                    // A network failure leaves the current balance text as it was.
                    @Override public void onFailure(@NonNull Call<ApiResult<PointsBalance>> c, @NonNull Throwable t) {}
                });
    }

    /**
     * Sums amount over type 1 records created in the current calendar month, using a single
     * request for the first 200 records; earnings in records beyond those 200 are not counted.
     */
    private void loadMonthEarn() {
        if (!isAdded()) return;
        ApiClient.getInstance().getService().getPointsRecords(1, 200).enqueue(
                new Callback<ApiResult<PageResult<PointsRecord>>>() {
                    @Override public void onResponse(@NonNull Call<ApiResult<PageResult<PointsRecord>>> c,
                                                      @NonNull Response<ApiResult<PageResult<PointsRecord>>> r) {
                        if (!isAdded() || !r.isSuccessful() || r.body() == null || !r.body().isSuccess() || r.body().data == null) return;
                        // Year and month come from the device's default time zone, and cal also
                        // reports parsed UTC instants in that zone, so a record near a month
                        // boundary is judged by local time.
                        Calendar now = Calendar.getInstance();
                        int curMonth = now.get(Calendar.MONTH);
                        int curYear = now.get(Calendar.YEAR);
                        int earn = 0;
                        Calendar cal = Calendar.getInstance();
                        if (r.body().data.list != null) {
                            for (PointsRecord pr : r.body().data.list) {
                                try {
                                    // Only the first 19 characters, up to the seconds, are parsed,
                                    // so a fraction or zone suffix is ignored; a null or
                                    // unparsable createdAt throws and the catch below skips that
                                    // record.
                                    String key = (pr.createdAt != null && pr.createdAt.length() >= 19)
                                            ? pr.createdAt.substring(0, 19) : pr.createdAt;
                                    Date d = isoFmt.parse(key);
                                    if (d != null) {
                                        cal.setTime(d);
                                        if (cal.get(Calendar.YEAR) == curYear
                                                && cal.get(Calendar.MONTH) == curMonth
                                                && pr.type == 1) {
                                            // Example: earned records of 10 and 5 this month, an
                                            // earned record from last month and a spent record of
                                            // 30 this month give 15.
                                            earn += pr.amount;
                                        }
                                    }
                                } catch (Exception ignored) {}
                            }
                        }
                        int finalEarn = earn;
                        // The text is set in a task that checks isAdded again, because the
                        // fragment may be detached by the time that task runs.
                        if (isAdded() && getActivity() != null) getActivity().runOnUiThread(() -> {
                            if (isAdded()) tvMonthEarn.setText(getString(R.string.points_month_earn, finalEarn));
                        });
                    }
                    @Override public void onFailure(@NonNull Call<ApiResult<PageResult<PointsRecord>>> c, @NonNull Throwable t) {}
                });
    }

    /**
     * Requests page p of 20 records and appends it to allItems; loading keeps the scroll listener
     * from sending another request until this one answers.
     */
    private void load(int p) {
        if (!isAdded() || !TokenManager.getInstance(requireContext()).isLoggedIn()) {
            // Without a login no request is sent and only the empty text is shown.
            if (isAdded()) tvEmpty.setVisibility(View.VISIBLE); return;
        }
        // loading is cleared in both callbacks, but only while the fragment is still added and
        // for the latest request.
        loading = true; pb.setVisibility(View.VISIBLE);
        // The call is stored before it is enqueued, so each callback can compare its own call with
        // pageCall and ignore any call that a later load has replaced.
        pageCall = ApiClient.getInstance().getService().getPointsRecords(p, 20);
        pageCall.enqueue(
                new Callback<ApiResult<PageResult<PointsRecord>>>() {
                    @Override public void onResponse(@NonNull Call<ApiResult<PageResult<PointsRecord>>> c,
                                                      @NonNull Response<ApiResult<PageResult<PointsRecord>>> r) {
                        // A superseded answer returns before clearing loading, which leaves that
                        // to the newer request's callback.
                        if (!isAdded() || c != pageCall) return;
                        loading = false; pb.setVisibility(View.GONE);
                        if (r.isSuccessful() && r.body() != null && r.body().isSuccess() && r.body().data != null) {
                            PageResult<PointsRecord> pg = r.body().data;
                            if (pg.list != null) allItems.addAll(pg.list);
                            // Example: a total of 45 gives hasMore true after pages 1 and 2 (40
                            // records) and false after page 3 (45). page advances only on a usable
                            // answer, so after a rejected answer the next scroll asks for the same
                            // page again.
                            hasMore = pg.total > allItems.size(); page = p;
                            applyFilter();
                        }
                        // This also shows the empty text when a rejected answer leaves the
                        // filtered list empty.
                        if (isAdded()) tvEmpty.setVisibility(filteredItems.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                    @Override public void onFailure(@NonNull Call<ApiResult<PageResult<PointsRecord>>> c, @NonNull Throwable t) {
                        if (!isAdded() || c != pageCall) return;
                        loading = false; pb.setVisibility(View.GONE);
                        // This callback only shows the empty text and never hides it, so rows
                        // already loaded stay visible after a failed next page.
                        if (filteredItems.isEmpty()) tvEmpty.setVisibility(View.VISIBLE);
                    }
                });
    }

    // ══════ 工具 ══════

    private int dp(int d) {
        // Converts dp to pixels and rounds to nearest by adding 0.5 before truncating; for
        // example, 3 dp at density 2.75 gives 8.25 + 0.5, truncated to 8.
        return (int) (d * requireContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Builds a short label from a server timestamp: a time on today or yesterday in local time
     * gets a fixed prefix plus HH:mm, and any other day gets dispFmt's date and time in the
     * default zone.
     */
    private String formatTime(String isoTime) {
        // A string shorter than 16 characters is too short for a date plus hour and minute, so it
        // gets an empty label.
        if (isoTime == null || isoTime.length() < 16) return "";
        try {
            // A string of 16 to 18 characters lacks the seconds the pattern needs, so parse throws
            // and the catch shows the raw text up to the minute.
            String key = isoTime.length() >= 19 ? isoTime.substring(0, 19) : isoTime;
            Date d = isoFmt.parse(key);
            if (d == null) return isoTime.substring(0, Math.min(16, isoTime.length())).replace('T', ' ');
            Calendar now = Calendar.getInstance();
            Calendar tc = Calendar.getInstance(); tc.setTime(d);
            SimpleDateFormat clockFmt = new SimpleDateFormat("HH:mm", Locale.getDefault());
            if (now.get(Calendar.YEAR) == tc.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == tc.get(Calendar.DAY_OF_YEAR))
                return "今天 " + clockFmt.format(d);
            // Moving now back one day also works on the first day of a year, because Calendar.add
            // carries the change into YEAR as well as DAY_OF_YEAR.
            now.add(Calendar.DAY_OF_YEAR, -1);
            if (now.get(Calendar.YEAR) == tc.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == tc.get(Calendar.DAY_OF_YEAR))
                return "昨天 " + clockFmt.format(d);
            return dispFmt.format(d);
        } catch (Exception e) {
            // The fallback keeps the first 16 characters, date through minutes, with the 'T'
            // separator turned into a space, and leaves them in the server's zone rather than
            // converting to local time.
            return isoTime.substring(0, Math.min(16, isoTime.length())).replace('T', ' ');
        }
    }

    /**
     * Picks a row icon from the first keyword found, checked in this order; a null or unmatched
     * description gets a plain dot.
     */
    private String getIconForDesc(String desc) {
        if (desc == null) return "●";
        if (desc.contains("签到")) return "✓";
        if (desc.contains("睡眠监测") || desc.contains("监测")) return "🌙";
        if (desc.contains("兑换")) return "🎁";
        if (desc.contains("注册") || desc.contains("登录")) return "👤";
        return "●";
    }

    /**
     * Shows filteredItems, so every filter or page change must call notifyDataSetChanged after it
     * changes that list.
     */
    class Adapter extends RecyclerView.Adapter<Adapter.VH> {
        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
            // 最外层容器
            FrameLayout item = new FrameLayout(parent.getContext());
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each row spans the list's width and
            // is as tall as its content.
            item.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            // Top and bottom padding on the outer frame spaces the cards apart, since the card
            // fills the frame.
            item.setPadding(0, dp(3), 0, dp(3));

            // 内层卡片（圆角）
            LinearLayout card = new LinearLayout(parent.getContext());
            card.setOrientation(LinearLayout.HORIZONTAL);
            card.setPadding(dp(14), dp(14), dp(14), dp(14));
            GradientDrawable cardBg = new GradientDrawable();
            cardBg.setCornerRadius(dp(16));
            cardBg.setColor(ContextCompat.getColor(parent.getContext(), R.color.card_bg));
            card.setBackground(cardBg);
            item.addView(card, new FrameLayout.LayoutParams(-1, -2));

            // 图标容器
            FrameLayout iconC = new FrameLayout(parent.getContext());
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(dp(40), dp(40));
            ilp.gravity = Gravity.CENTER_VERTICAL;
            iconC.setLayoutParams(ilp);
            // Each holder gets its own oval drawable, which bind later recolors through
            // iconC.getBackground().
            GradientDrawable iconBg = new GradientDrawable();
            iconBg.setShape(GradientDrawable.OVAL);
            int blue = ContextCompat.getColor(parent.getContext(), R.color.accent_blue);
            iconBg.setColor(Color.argb(50, Color.red(blue), Color.green(blue), Color.blue(blue)));
            iconC.setBackground(iconBg);
            TextView iconT = new TextView(parent.getContext());
            iconT.setTextSize(16);
            iconT.setGravity(Gravity.CENTER);
            iconC.addView(iconT, new FrameLayout.LayoutParams(-1, -1));
            card.addView(iconC);

            // 文字区
            LinearLayout textC = new LinearLayout(parent.getContext());
            textC.setOrientation(LinearLayout.VERTICAL);
            // Zero width with weight 1 gives the text column the width left between the icon and
            // the amount.
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, -2, 1);
            tlp.setMarginStart(dp(14));
            tlp.gravity = Gravity.CENTER_VERTICAL;
            textC.setLayoutParams(tlp);

            TextView descT = new TextView(parent.getContext());
            descT.setTextSize(15);
            descT.setTypeface(null, Typeface.BOLD);
            descT.setMaxLines(2);
            descT.setId(View.generateViewId());
            textC.addView(descT);

            TextView timeT = new TextView(parent.getContext());
            timeT.setTextSize(12);
            timeT.setPadding(0, dp(5), 0, 0);
            timeT.setId(View.generateViewId());
            textC.addView(timeT);
            card.addView(textC);

            // 积分数值
            TextView amtT = new TextView(parent.getContext());
            amtT.setTextSize(17);
            amtT.setTypeface(null, Typeface.BOLD);
            amtT.setGravity(Gravity.CENTER_VERTICAL);
            amtT.setPadding(dp(8), 0, 0, 0);
            amtT.setId(View.generateViewId());
            card.addView(amtT);

            // The holder keeps direct references to the views that bind changes, so binding needs
            // no view lookup.
            return new VH(item, iconC, iconT, descT, timeT, amtT);
        }

        @Override public void onBindViewHolder(@NonNull VH h, int pos) {
            // Positions index filteredItems, the same list that getItemCount measures.
            h.bind(filteredItems.get(pos));
        }
        @Override public int getItemCount() { return filteredItems.size(); }

        class VH extends RecyclerView.ViewHolder {
            final FrameLayout iconC;
            final TextView iconT, descT, timeT, amtT;
            VH(@NonNull View v, FrameLayout ic, TextView it, TextView dt, TextView tt, TextView at) {
                super(v); iconC = ic; iconT = it; descT = dt; timeT = tt; amtT = at;
            }
            /**
             * Sets every field of the row on each call, because holders are reused for different
             * records.
             */
            void bind(PointsRecord r) {
                Context ctx = itemView.getContext();
                int textPrimary = ContextCompat.getColor(ctx, R.color.text_primary);
                int textSecondary = ContextCompat.getColor(ctx, R.color.text_secondary);
                // Only type 1 counts as earned; every other type is drawn as spent, with a minus
                // sign and the error color.
                boolean isEarn = r.type == 1;
                int amtColor = isEarn
                        ? ContextCompat.getColor(ctx, R.color.accent_blue)
                        : ContextCompat.getColor(ctx, R.color.error);

                // 图标
                GradientDrawable bg = (GradientDrawable) iconC.getBackground();
                int blue = ContextCompat.getColor(ctx, R.color.accent_blue);
                bg.setColor(Color.argb(50, Color.red(blue), Color.green(blue), Color.blue(blue)));
                iconT.setText(getIconForDesc(r.description));

                descT.setText(r.description);
                descT.setTextColor(textPrimary);
                // formatTime can return an empty string, in which case only the clock symbol
                // shows.
                timeT.setText("🕐 " + formatTime(r.createdAt));
                timeT.setTextColor(textSecondary);
                // Example: an amount of 30 shows as +30 in accent blue for type 1 and as -30 in
                // the error color for type 2.
                amtT.setText((isEarn ? "+" : "-") + r.amount);
                amtT.setTextColor(amtColor);
            }
        }
    }
}
