/*
 * Saves PCM clips of detected sound events as 16 kHz mono 16-bit WAV files in an app-specific
 * external directory, finds them again by file name, and plays them back through one MediaPlayer
 * at a time. A saved name is built from a type prefix, a formatted timestamp and the sleep record
 * id. Lookup reverses this: it keeps names ending in "_<id>.wav", recovers the type from the
 * prefix and the time from the second and third underscore-separated fields, and estimates
 * duration from the file size. The playback methods are synchronized on this instance and share
 * mediaPlayer and playbackListener. playRecording releases any previous player before creating a
 * new one, and the completion and error callbacks release it again.
 */
package com.bratelio.sleep_detective;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 录音文件管理器
 * 
 * 负责：
 * - 管理录音存储目录
 * - 保存录音片段为 WAV 文件
 * - 录音文件查询和删除
 * - 录音播放功能
 */
public class AudioFileManager {
    private static final String TAG = "AudioFileManager";
    
    // 录音目录名称
    private static final String RECORDINGS_DIR = "sleep_recordings";
    
    // 音频参数（WAV格式）
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNELS = 1;
    private static final int BITS_PER_SAMPLE = 16;
    /**
     * WAV_HEADER_SIZE matches what writeWavHeader emits: 12 bytes for the RIFF part, 24 for the
     * fmt subchunk and 8 for the data header; readers skip exactly this many bytes before the
     * samples.
     */
    private static final int WAV_HEADER_SIZE = 44;
    
    /**
     * Keeps the application context taken from the caller's context; it is used here only to
     * resolve the external files directory.
     */
    private final Context context;
    /**
     * Null when idle; set by playRecording and set back to null by releasePlayer, always inside
     * synchronized methods.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Listener for the current playback, replaced on each playRecording call and read by the
     * completion and error callbacks.
     */
    private OnPlaybackCompleteListener playbackListener;
    
    public AudioFileManager(Context context) {
        this.context = context.getApplicationContext();
        // The result of mkdirs is not checked; if the directory is still missing, a later save
        // fails when the file is opened and returns null through the IOException path.
        ensureRecordingsDirectoryExists();
    }
    
    /**
     * 确保录音目录存在
     */
    private void ensureRecordingsDirectoryExists() {
        File dir = getRecordingsDirectory();
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }
    
    /**
     * 获取录音目录
     */
    public File getRecordingsDirectory() {
        return new File(context.getExternalFilesDir(null), RECORDINGS_DIR);
    }
    
    /**
     * 保存录音片段
     * @param soundEvent 声音事件（必须包含 audioData）
     * @param sleepRecordId 睡眠记录ID
     * @return 文件路径，失败返回 null
     */
    public String saveRecordingClip(AudioAnalyzer.SoundEvent soundEvent, long sleepRecordId) {
        // Rejects clips shorter than SAMPLE_RATE / 10 = 1600 samples, which is 0.1 s at 16 kHz; a
        // null return here is the same signal as a failed write.
        if (soundEvent == null || soundEvent.audioData == null || 
            soundEvent.audioData.length < SAMPLE_RATE / 10) { // 至少 0.1 秒
            return null;
        }
        
        try {
            // 生成文件名
            String fileName = generateFileName(soundEvent.type, sleepRecordId, soundEvent.timestamp);
            File file = new File(getRecordingsDirectory(), fileName);
            
            // 写入 WAV 文件
            saveAsWav(soundEvent.audioData, file);
            
            Log.d(TAG, "录音片段已保存: " + file.getAbsolutePath());
            // The absolute path can be passed to playRecording as it is.
            return file.getAbsolutePath();
            
        } catch (IOException e) {
            Log.e(TAG, "保存录音片段失败", e);
            return null;
        }
    }
    
    /**
     * 生成文件名
     */
    private String generateFileName(AudioAnalyzer.SoundType type, long recordId, long timestamp) {
        // The pattern must match the one in parseTimestampFromFilename, which splits the name on
        // '_'. The underscore inside the pattern is what yields the separate date and time fields,
        // as in SNORE_<yyyyMMdd>_<HHmmss>_42.wav.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String timeStr = sdf.format(new Date(timestamp));
        
        // 根据类型选择前缀（英文标识，用于文件名）
        String prefix;
        // These prefixes must stay in step with the startsWith checks in parseRecordingFile; an
        // UNKNOWN clip is written but skipped when listing, because that prefix has no match
        // there.
        switch (type) {
            case SNORE:
                prefix = "SNORE";
                break;
            case TALK:
                prefix = "TALK";
                break;
            case WAKE:
                prefix = "WAKE";
                break;
            case TURN:
                prefix = "TURN";
                break;
            case COUGH:
                prefix = "COUGH";
                break;
            case APNEA:
                prefix = "APNEA";
                break;
            default:
                prefix = "UNKNOWN";
                break;
        }
        // The record id is written in ASCII digits, as the "_<id>.wav" lookups read it.
        return String.format(Locale.US, "%s_%s_%d.wav", prefix, timeStr, recordId);
    }
    
    /**
     * 保存为 WAV 文件
     */
    private void saveAsWav(short[] audioData, File file) throws IOException {
        // Byte count of the PCM payload, reused for the header's data and RIFF sizes; one second
        // of audio (16000 samples) gives 32000.
        int dataSize = audioData.length * 2; // 16-bit = 2 bytes per sample
        
        // try-with-resources closes the streams in reverse order even if a write throws, so the
        // file handle is not left open.
        try (FileOutputStream fos = new FileOutputStream(file);
             BufferedOutputStream bos = new BufferedOutputStream(fos);
             DataOutputStream dos = new DataOutputStream(bos)) {
            
            // WAV 文件头
            writeWavHeader(dos, dataSize);
            
            // 写入音频数据
            for (short sample : audioData) {
                // Writes the low byte first because WAV PCM is little-endian, whereas
                // DataOutputStream.writeShort would write big-endian.
                dos.writeByte(sample & 0xFF);
                dos.writeByte((sample >> 8) & 0xFF);
            }
            
            // Flushing before the log makes file.length() include the bytes still held in the
            // buffer; without it the logged size could fall short.
            dos.flush();
            
            Log.d(TAG, "WAV文件已保存: " + file.getAbsolutePath() + ", 大小: " + file.length() + " bytes");
        }
    }
    
    /**
     * 写入 WAV 文件头
     */
    private void writeWavHeader(DataOutputStream dos, int dataSize) throws IOException {
        // For 16 kHz mono 16-bit: byteRate = 16000 * 1 * 16 / 8 = 32000 bytes per second, and
        // blockAlign = 2 bytes per frame.
        int byteRate = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
        int blockAlign = CHANNELS * BITS_PER_SAMPLE / 8;
        // The RIFF size counts everything after its own 8-byte tag and size field: 4 for "WAVE",
        // 24 for fmt and 8 for the data header, hence 36 + dataSize.
        int chunkSize = 36 + dataSize;
        
        // RIFF header
        dos.writeBytes("RIFF");
        writeIntLE(dos, chunkSize);
        dos.writeBytes("WAVE");
        
        // fmt subchunk
        dos.writeBytes("fmt ");
        writeIntLE(dos, 16); // Subchunk1Size for PCM
        writeShortLE(dos, (short) 1); // AudioFormat (1 = PCM)
        writeShortLE(dos, (short) CHANNELS);
        writeIntLE(dos, SAMPLE_RATE);
        writeIntLE(dos, byteRate);
        writeShortLE(dos, (short) blockAlign);
        writeShortLE(dos, (short) BITS_PER_SAMPLE);
        
        // data subchunk
        dos.writeBytes("data");
        writeIntLE(dos, dataSize);
    }
    
    /**
     * 写入小端序整数
     */
    private void writeIntLE(DataOutputStream dos, int value) throws IOException {
        // Least significant byte first; for example, 32000 (0x7D00) is written as 00 7D 00 00.
        dos.writeByte(value & 0xFF);
        dos.writeByte((value >> 8) & 0xFF);
        dos.writeByte((value >> 16) & 0xFF);
        dos.writeByte((value >> 24) & 0xFF);
    }
    
    /**
     * 写入小端序短整数
     */
    private void writeShortLE(DataOutputStream dos, short value) throws IOException {
        // Sign extension from the shift has no effect, because each value is masked to eight bits
        // before it is written.
        dos.writeByte(value & 0xFF);
        dos.writeByte((value >> 8) & 0xFF);
    }
    
    /**
     * 获取指定睡眠记录的所有录音片段
     */
    public List<RecordingClip> getRecordingsForSleepRecord(long sleepRecordId) {
        // Returns an empty list, never null, when the directory is missing or cannot be listed.
        List<RecordingClip> clips = new ArrayList<>();
        File dir = getRecordingsDirectory();
        
        if (!dir.exists() || !dir.isDirectory()) {
            return clips;
        }
        
        File[] files = dir.listFiles();
        if (files == null) return clips;
        
        for (File file : files) {
            // The leading underscore is part of the id match, so id 2 does not pick up a file
            // ending "_12.wav".
            if (file.isFile() && file.getName().endsWith(".wav") && 
                file.getName().endsWith("_" + sleepRecordId + ".wav")) {
                // Files with an unrecognised prefix, or whose parsing throws, come back as null
                // and are left out.
                RecordingClip clip = parseRecordingFile(file, sleepRecordId);
                if (clip != null) {
                    clips.add(clip);
                }
            }
        }
        
        // 按时间排序
        Collections.sort(clips, (a, b) -> Long.compare(a.timestamp, b.timestamp));
        
        return clips;
    }
    
    /**
     * 解析录音文件信息
     */
    private RecordingClip parseRecordingFile(File file, long sleepRecordId) {
        try {
            String name = file.getName();
            
            // 提取类型
            AudioAnalyzer.SoundType type;
            // Each prefix includes the trailing underscore, so a prefix only matches when it is
            // the whole first field.
            if (name.startsWith("SNORE_")) {
                type = AudioAnalyzer.SoundType.SNORE;
            } else if (name.startsWith("TALK_")) {
                type = AudioAnalyzer.SoundType.TALK;
            } else if (name.startsWith("WAKE_")) {
                type = AudioAnalyzer.SoundType.WAKE;
            } else if (name.startsWith("TURN_")) {
                type = AudioAnalyzer.SoundType.TURN;
            } else if (name.startsWith("COUGH_")) {
                type = AudioAnalyzer.SoundType.COUGH;
            } else if (name.startsWith("APNEA_")) {
                type = AudioAnalyzer.SoundType.APNEA;
            } else {
                return null; // 未知类型
            }
            
            // 提取时间戳
            long timestamp = parseTimestampFromFilename(name);
            
            // 获取文件时长
            int durationMs = getWavDuration(file);
            
            // The id is File.hashCode(), a path-derived int widened to long: it stays the same for
            // the same path but is not guaranteed unique. Confidence is 0 because file names carry
            // none.
            return new RecordingClip(
                file.hashCode(),
                file.getAbsolutePath(),
                type,
                timestamp,
                durationMs,
                0f,
                null // snoreLevel 可选参数
            );
        } catch (Exception e) {
            Log.e(TAG, "解析录音文件失败: " + file.getName(), e);
            return null;
        }
    }
    
    /**
     * 从文件名解析时间戳
     */
    private long parseTimestampFromFilename(String filename) {
        try {
            // 格式: TYPE_yyyyMMdd_HHmmss_sleepRecordId.wav
            String[] parts = filename.substring(0, filename.lastIndexOf('.')).split("_");
            if (parts.length >= 3) {
                String dateTime = parts[1] + "_" + parts[2];
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                // Parsing uses the default locale and time zone, as formatting did, so the round
                // trip holds on the same device settings; a ParseException falls to the catch.
                return sdf.parse(dateTime).getTime();
            }
        } catch (Exception e) {
            Log.w(TAG, "从文件名解析时间戳失败: " + filename, e);
        }
        // 如果解析失败，使用文件修改时间
        return new File(getRecordingsDirectory(), filename).lastModified();
    }
    
    /**
     * 获取WAV文件时长（毫秒）
     * 
     * WAV文件结构：
     * - 44字节文件头（包含音频格式信息）
     * - 后续为PCM音频数据
     * 
     * 计算公式：
     * - 字节数 = 数据区域大小
     * - 样本数 = 字节数 / (通道数 * 位深度 / 8)
     * - 时长(ms) = 样本数 / 采样率 * 1000
     * 
     * @param file WAV文件
     * @return 音频时长（毫秒），失败返回0
     */
    private int getWavDuration(File file) {
        // 参数校验
        if (file == null || !file.exists() || file.length() < WAV_HEADER_SIZE) {
            // Files shorter than the 44-byte header report 0 ms rather than a negative length.
            return 0;
        }
        
        // 读取WAV文件头
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] header = new byte[WAV_HEADER_SIZE];
            // A single read may return fewer bytes than requested; that case is also reported as
            // 0.
            int bytesRead = fis.read(header);
            
            if (bytesRead < WAV_HEADER_SIZE) {
                return 0;
            }
            
            // 验证WAV文件格式（检查ChunkID是否为"RIFF"）
            if (header[0] != 'R' || header[1] != 'I' || header[2] != 'F' || header[3] != 'F') {
                Log.w(TAG, "Invalid WAV file header: " + file.getName());
                return 0;
            }
            
            // 使用固定的音频参数计算：CHANNELS = 1, SAMPLE_RATE = 16000, BITS_PER_SAMPLE = 16
            
            // 数据区域字节数 = 文件总大小 - 文件头大小
            int dataSize = (int) (file.length() - WAV_HEADER_SIZE);
            
            // 防止数据大小为负数或异常
            if (dataSize <= 0) {
                Log.w(TAG, "Invalid data size: " + dataSize + " for file: " + file.getName());
                return 0;
            }
            
            // 计算总样本数
            // 每个样本的字节数 = 通道数 * 位深度 / 8
            // 例如：单声道，16位 = 1 * 16 / 8 = 2字节
            int bytesPerSample = CHANNELS * BITS_PER_SAMPLE / 8;
            int totalSamples = dataSize / bytesPerSample;
            
            // 计算时长（毫秒）
            // duration_ms = totalSamples / sampleRate * 1000
            // 使用long避免int溢出：totalSamples * 1000 可能超过int范围
            long durationMs = (long) totalSamples * 1000 / SAMPLE_RATE;
            
            Log.d(TAG, "WAV时长计算 - 文件: " + file.getName() + 
                  ", 数据大小: " + dataSize + 
                  ", 时长: " + durationMs + "ms");
            
            return (int) Math.max(0, durationMs);
            
        } catch (IOException e) {
            Log.e(TAG, "获取WAV时长失败: " + file.getName(), e);
            return 0;
        }
    }
    
    /**
     * 播放录音片段
     */
    public synchronized void playRecording(String filePath, OnPlaybackCompleteListener listener) {
        // Early errors go straight to the given listener before stopPlayback runs, so any playback
        // already in progress keeps going.
        if (filePath == null || filePath.isEmpty()) {
            if (listener != null) {
                listener.onError("文件路径为空");
            }
            return;
        }
        
        File file = new File(filePath);
        if (!file.exists()) {
            if (listener != null) {
                listener.onError("文件不存在");
            }
            return;
        }
        
        // 停止之前的播放
        stopPlayback();
        
        this.playbackListener = listener;
        
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(filePath);
            // prepare() blocks the calling thread until the file can be played; the listeners are
            // attached afterwards but before start, so both are in place once playback runs.
            mediaPlayer.prepare();
            
            // Notifies first, then releases, so the listener can query state before the player is
            // cleared.
            mediaPlayer.setOnCompletionListener(mp -> {
                if (playbackListener != null) {
                    playbackListener.onComplete();
                }
                releasePlayer();
            });
            
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.e(TAG, "播放错误: " + what + ", " + extra);
                if (playbackListener != null) {
                    playbackListener.onError("播放失败");
                }
                releasePlayer();
                return true;
            });
            
            mediaPlayer.start();
            
        } catch (IOException e) {
            Log.e(TAG, "播放录音失败", e);
            if (listener != null) {
                listener.onError("文件读取失败");
            }
            // Releases the partly set-up player so that mediaPlayer is null again after a failed
            // start.
            releasePlayer();
        }
    }
    
    /**
     * 停止播放
     */
    public synchronized void stopPlayback() {
        if (mediaPlayer != null) {
            try {
                // isPlaying and stop throw IllegalStateException in some player states; the
                // exception is ignored so that release still runs.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch (IllegalStateException e) {
                // ignore
            }
            releasePlayer();
        }
    }
    
    /**
     * 是否正在播放
     */
    public synchronized boolean isPlaying() {
        // When no player exists, or the player rejects the query in its current state, this
        // reports false instead of throwing.
        if (mediaPlayer != null) {
            try {
                return mediaPlayer.isPlaying();
            } catch (IllegalStateException e) {
                return false;
            }
        }
        return false;
    }
    
    /**
     * 获取播放进度（毫秒）
     */
    public synchronized int getCurrentPosition() {
        // Follows the same pattern as isPlaying, returning 0 when there is no player or its state
        // rejects the call.
        if (mediaPlayer != null) {
            try {
                return mediaPlayer.getCurrentPosition();
            } catch (IllegalStateException e) {
                return 0;
            }
        }
        return 0;
    }
    
    /**
     * 获取总时长（毫秒）
     */
    public synchronized int getDuration() {
        if (mediaPlayer != null) {
            try {
                return mediaPlayer.getDuration();
            } catch (IllegalStateException e) {
                return 0;
            }
        }
        return 0;
    }
    
    /**
     * 释放播放器资源
     */
    private synchronized void releasePlayer() {
        // The field is nulled even if release throws, so later calls treat the manager as idle;
        // the MediaPlayer callbacks also call this, waiting for any synchronized method in
        // progress.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                Log.w(TAG, "释放 MediaPlayer 失败", e);
            }
            mediaPlayer = null;
        }
    }
    
    /**
     * 删除指定睡眠记录的所有录音
     */
    public void deleteRecordingsForSleepRecord(long sleepRecordId) {
        // Reuses the listing, so only files that match the record id and a known type prefix are
        // deleted; the results of delete are ignored.
        List<RecordingClip> clips = getRecordingsForSleepRecord(sleepRecordId);
        for (RecordingClip clip : clips) {
            File file = new File(clip.filePath);
            if (file.exists()) {
                file.delete();
            }
        }
    }
    
    /**
     * 清理旧录音（修改时间早于指定时间戳）
     */
    public int cleanOldRecordings(long cutoffTimestamp) {
        int deletedCount = 0;
        File dir = getRecordingsDirectory();
        
        if (!dir.exists() || !dir.isDirectory()) {
            return 0;
        }
        
        File[] files = dir.listFiles();
        if (files == null) return 0;
        
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".wav")) {
                // Age is judged by file modification time, not by the time in the name, and any
                // .wav in the directory qualifies regardless of record; only successful deletes
                // are counted.
                if (file.lastModified() < cutoffTimestamp) {
                    if (file.delete()) {
                        deletedCount++;
                        Log.d(TAG, "已删除旧录音: " + file.getName());
                    }
                }
            }
        }
        
        return deletedCount;
    }
    
    /**
     * 获取录音总大小（字节）
     */
    public long getTotalRecordingsSize() {
        long totalSize = 0;
        File dir = getRecordingsDirectory();
        
        if (!dir.exists() || !dir.isDirectory()) {
            return 0;
        }
        
        File[] files = dir.listFiles();
        if (files == null) return 0;
        
        for (File file : files) {
            // Counts every regular file in the directory, not only .wav files, and does not
            // descend into subdirectories.
            if (file.isFile()) {
                totalSize += file.length();
            }
        }
        
        return totalSize;
    }
    
    /**
     * 播放完成监听器
     */
    public interface OnPlaybackCompleteListener {
        /**
         * Called when playback reaches the end, before the player is released.
         */
        void onComplete();
        /**
         * Receives a short message for an empty path, a missing file, a read failure or a player
         * error.
         */
        void onError(String message);
    }
    
    /**
     * 录音片段信息
     */
    public static class RecordingClip {
        public final long id;
        public final String filePath;
        public final AudioAnalyzer.SoundType type;
        public final long timestamp;
        public final int durationMs;
        /**
         * Clips built from files get 0 here.
         */
        public final float confidence;
        public final AudioAnalyzer.SnoreLevel snoreLevel;  // 可选，用于鼾声细分等级
        
        public RecordingClip(long id, String filePath, AudioAnalyzer.SoundType type, 
                           long timestamp, int durationMs, float confidence) {
            // This form leaves snoreLevel null, so getTypeDisplayName adds no level suffix.
            this(id, filePath, type, timestamp, durationMs, confidence, null);
        }
        
        public RecordingClip(long id, String filePath, AudioAnalyzer.SoundType type, 
                           long timestamp, int durationMs, float confidence, 
                           AudioAnalyzer.SnoreLevel snoreLevel) {
            this.id = id;
            this.filePath = filePath;
            this.type = type;
            this.timestamp = timestamp;
            this.durationMs = durationMs;
            this.confidence = confidence;
            this.snoreLevel = snoreLevel;
        }
        
        public String getTypeDisplayName(Context context) {
            String baseName;
            switch (type) {
                case SNORE:
                    baseName = context.getString(R.string.label_snore);
                    break;
                case TALK:
                    baseName = context.getString(R.string.label_talk);
                    break;
                case WAKE:
                    baseName = context.getString(R.string.label_wake);
                    break;
                case TURN:
                    baseName = context.getString(R.string.label_turn);
                    break;
                case COUGH:
                    baseName = context.getString(R.string.label_cough);
                    break;
                case APNEA:
                    baseName = context.getString(R.string.label_apnea);
                    break;
                default:
                    baseName = context.getString(R.string.label_unknown);
                    break;
            }
            // 如果是鼾声且有等级信息，添加等级后缀
            if (type == AudioAnalyzer.SoundType.SNORE && snoreLevel != null) {
                String levelSuffix;
                switch (snoreLevel) {
                    case LIGHT:
                        levelSuffix = context.getString(R.string.snore_level_light);
                        break;
                    case MEDIUM:
                        levelSuffix = context.getString(R.string.snore_level_medium);
                        break;
                    case HEAVY:
                        levelSuffix = context.getString(R.string.snore_level_heavy);
                        break;
                    default:
                        levelSuffix = "";
                        break;
                }
                return baseName + "(" + levelSuffix + ")";
            }
            return baseName;
        }
        
        public String getFormattedTime() {
            // Shows only hour and minute, in the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            return sdf.format(new Date(timestamp));
        }
    }
}
