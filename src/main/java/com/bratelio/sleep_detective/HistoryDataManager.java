/*
 * Turns stored sleep records into chart-ready history for one of three time ranges.
 * getHistoryStats sets a query start at local midnight and fetches every record since then once
 * through the database helper. It then hands the list to a daily, weekly or monthly bucketing
 * method, which walks its buckets oldest first. For each bucket it appends one label, keeps the
 * records whose start time falls in the bucket, and passes them to addAggregatedStats, which
 * appends exactly one value to every metric list. close drops the helper, after which queries
 * cannot run.
 */
package com.bratelio.sleep_detective;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class HistoryDataManager {

    /**
     * Declaration order matters: the history screen picks its tab by ordinal, so DAY, WEEK, MONTH
     * must stay in the same order as its tab array.
     */
    public enum TimeRange {
        DAY,
        WEEK,
        MONTH
    }

    /**
     * Parallel lists that get one entry per bucket, oldest bucket first, so index i of every list
     * describes labels.get(i). Scores and durations are per-bucket averages, while the event
     * counts are per-bucket sums.
     */
    public static class HistoryStats {
        public List<String> labels = new ArrayList<>();
        public List<Float> sleepScores = new ArrayList<>();
        public List<Float> sleepDurations = new ArrayList<>();
        public List<Integer> snoreCounts = new ArrayList<>();
        public List<Integer> talkCounts = new ArrayList<>();
        public List<Integer> turnCounts = new ArrayList<>();
        public List<Integer> coughCounts = new ArrayList<>();
        public List<Integer> apneaCounts = new ArrayList<>();
        public List<Integer> recordCounts = new ArrayList<>();

        /**
         * Averages over buckets, not over records, and an empty bucket contributes its stored 0;
         * for example, bucket scores 80, 0 and 90 give 56.67. Returns 0 when there are no buckets.
         */
        public float getAverageScore() {
            if (sleepScores.isEmpty()) return 0;
            float sum = 0;
            for (Float s : sleepScores) sum += s;
            return sum / sleepScores.size();
        }

        /**
         * The same bucket-level mean as getAverageScore, in hours, so empty buckets pull it down
         * in the same way.
         */
        public float getAverageDuration() {
            if (sleepDurations.isEmpty()) return 0;
            float sum = 0;
            for (Float d : sleepDurations) sum += d;
            return sum / sleepDurations.size();
        }

        public int getTotalSnores() {
            int sum = 0;
            for (Integer s : snoreCounts) sum += s;
            return sum;
        }
    }

    /**
     * Set in the constructor and cleared by close; every query method dereferences it.
     */
    private SleepDatabaseHelper dbHelper;

    public HistoryDataManager(SleepDatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public void close() {
        this.dbHelper = null;
    }

    public HistoryStats getHistoryStats(TimeRange range) {
        // The query start is set further back than the oldest bucket each bucketing method builds,
        // so a single fetch covers all of them; older fetched records match no bucket and are
        // ignored.
        Calendar cal = Calendar.getInstance();

        switch (range) {
            case DAY:
                cal.add(Calendar.DAY_OF_YEAR, -7);
                break;
            case WEEK:
                cal.add(Calendar.WEEK_OF_YEAR, -4);
                break;
            case MONTH:
                cal.add(Calendar.MONTH, -6);
                break;
        }
        // Truncating to local midnight makes the first day count in full rather than from the
        // current time of day.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long startTime = cal.getTimeInMillis();

        List<SleepRecord> records = dbHelper.getRecordsSince(startTime);

        // The default branch is never taken while the enum has only these three constants.
        switch (range) {
            case DAY:
                return getDailyStats(records);
            case WEEK:
                return getWeeklyStats(records);
            case MONTH:
                return getMonthlyStats(records);
            default:
                return getDailyStats(records);
        }
    }

    /**
     * Appends exactly one entry to each metric list, with zeros when the bucket has no records, so
     * the list lengths keep tracking the labels even for empty buckets. Score and duration are
     * means per record; snore, talk, turn, cough and apnea are totals; recordCounts holds how many
     * records were averaged.
     */
    private void addAggregatedStats(HistoryStats stats, List<SleepRecord> dayRecords) {
        if (dayRecords.isEmpty()) {
            stats.sleepScores.add(0f);
            stats.sleepDurations.add(0f);
            stats.snoreCounts.add(0);
            stats.talkCounts.add(0);
            stats.turnCounts.add(0);
            stats.coughCounts.add(0);
            stats.apneaCounts.add(0);
            stats.recordCounts.add(0);
        } else {
            float totalScore = 0;
            float totalDuration = 0;
            int totalSnore = 0;
            int totalTalk = 0;
            int totalTurn = 0;
            int totalCough = 0;
            int totalApnea = 0;

            for (SleepRecord r : dayRecords) {
                totalScore += r.score;
                // Converts milliseconds to hours; for example, 27,000,000 ms divided by 3,600,000
                // gives 7.5.
                totalDuration += r.getDurationMillis() / (1000f * 60 * 60);
                totalSnore += r.snoreCount;
                totalTalk += r.talkCount;
                totalTurn += r.turnCount;
                totalCough += r.coughCount;
                totalApnea += r.apneaCount;
            }

            // count is at least 1 here because the empty case was handled above, so neither
            // division can divide by zero.
            int count = dayRecords.size();
            stats.sleepScores.add(totalScore / count);
            stats.sleepDurations.add(totalDuration / count);
            stats.snoreCounts.add(totalSnore);
            stats.talkCounts.add(totalTalk);
            stats.turnCounts.add(totalTurn);
            stats.coughCounts.add(totalCough);
            stats.apneaCounts.add(totalApnea);
            stats.recordCounts.add(count);
        }
    }

    /**
     * Builds seven buckets, from six days ago through today, each running from local midnight to
     * the next local midnight. A record belongs to the day its start time falls in, so a night
     * that crosses midnight counts for the evening it began.
     */
    private HistoryStats getDailyStats(List<SleepRecord> records) {
        HistoryStats stats = new HistoryStats();
        Calendar cal = Calendar.getInstance();
        for (int i = 6; i >= 0; i--) {
            // Resetting to the current time on each pass keeps the day offsets from piling up
            // across iterations.
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.add(Calendar.DAY_OF_YEAR, -i);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long dayStart = cal.getTimeInMillis();
            // The next midnight, so a 23- or 25-hour day is covered exactly.
            cal.add(Calendar.DAY_OF_YEAR, 1);
            long dayEnd = cal.getTimeInMillis();
            // Stepping back restores the bucket's own date for the label; the month field is
            // zero-based, so month index 2 and day 14 give "3/14".
            cal.add(Calendar.DAY_OF_YEAR, -1);

            String label = String.format(Locale.getDefault(), "%d/%d",
                cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
            stats.labels.add(label);

            // 过滤该日的记录
            List<SleepRecord> dayRecords = new ArrayList<>();
            for (SleepRecord r : records) {
                if (r.startTime >= dayStart && r.startTime < dayEnd) {
                    dayRecords.add(r);
                }
            }

            addAggregatedStats(stats, dayRecords);
        }
        return stats;
    }

    /**
     * Builds four week buckets, from three weeks ago through the current week. Each starts at
     * Monday midnight of that calendar week and ends at the next Monday midnight, with the week
     * itself decided by the Calendar's locale-dependent week settings.
     */
    private HistoryStats getWeeklyStats(List<SleepRecord> records) {
        HistoryStats stats = new HistoryStats();
        Calendar cal = Calendar.getInstance();
        for (int i = 3; i >= 0; i--) {
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.add(Calendar.WEEK_OF_YEAR, -i);
            cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long weekStart = cal.getTimeInMillis();
            // The next Monday's midnight, so a week with a clock change is covered exactly.
            cal.add(Calendar.WEEK_OF_YEAR, 1);
            long weekEnd = cal.getTimeInMillis();
            cal.add(Calendar.WEEK_OF_YEAR, -1);

            // The label is the week number of the bucket's Monday, as numbered by the default
            // Calendar's week rules.
            String label = String.format(Locale.getDefault(), "第%d周", cal.get(Calendar.WEEK_OF_YEAR));
            stats.labels.add(label);

            // 过滤该周的记录
            List<SleepRecord> weekRecords = new ArrayList<>();
            for (SleepRecord r : records) {
                if (r.startTime >= weekStart && r.startTime < weekEnd) {
                    weekRecords.add(r);
                }
            }

            addAggregatedStats(stats, weekRecords);
        }
        return stats;
    }

    /**
     * Builds six month buckets, from five months ago through the current month, each running from
     * midnight on the 1st to midnight on the 1st of the following month.
     */
    private HistoryStats getMonthlyStats(List<SleepRecord> records) {
        HistoryStats stats = new HistoryStats();
        Calendar cal = Calendar.getInstance();
        for (int i = 5; i >= 0; i--) {
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.add(Calendar.MONTH, -i);
            // Subtracting months from a 31st can clamp to a shorter month's last day; setting day
            // 1 afterwards makes that clamp irrelevant.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long monthStart = cal.getTimeInMillis();

            // The month number is read before cal is advanced, because after the add it would name
            // the following month.
            int month = cal.get(Calendar.MONTH) + 1;
            cal.add(Calendar.MONTH, 1);
            long monthEnd = cal.getTimeInMillis();

            String label = String.format(Locale.getDefault(), "%d月", month);
            stats.labels.add(label);

            // 过滤该月的记录
            List<SleepRecord> monthRecords = new ArrayList<>();
            for (SleepRecord r : records) {
                if (r.startTime >= monthStart && r.startTime < monthEnd) {
                    monthRecords.add(r);
                }
            }

            addAggregatedStats(stats, monthRecords);
        }
        return stats;
    }

    /**
     * Fetches everything from startTime onward and keeps only the records that start before
     * endTime, giving the half-open range [startTime, endTime).
     */
    public List<SleepRecord> getRecordsInRange(long startTime, long endTime) {
        List<SleepRecord> allRecords = dbHelper.getRecordsSince(startTime);
        List<SleepRecord> result = new ArrayList<>();
        for (SleepRecord r : allRecords) {
            if (r.startTime < endTime) {
                result.add(r);
            }
        }
        return result;
    }
}
