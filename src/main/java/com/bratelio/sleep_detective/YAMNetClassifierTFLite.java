/*
 * Loads two TFLite models from the app's assets and turns a window of 16 kHz 16-bit PCM into a
 * sleep-sound verdict. The constructor loads the audio model, its class-name list, and a second
 * classifier with its scaler parameters and label names, in that order. If any step throws, the
 * instance stays unloaded and classify only returns UNKNOWN results. classify converts the samples
 * to floats, skips quiet windows, scales the rest toward a fixed loudness, and runs the audio
 * model to get a 1024-value embedding. It standardises that embedding, runs the second model on
 * it, and maps the top label to a SoundType. The input, output and embedding buffers are allocated
 * once and reused by every call.
 */
package com.bratelio.sleep_detective;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.tensorflow.lite.Interpreter;

/**
 * YAMNet TFLite 模型分类器
 * 使用 TFLite 模型进行音频分类
 */
public class YAMNetClassifierTFLite {
    private static final String TAG = "YAMNetTFLite";
    private static final String MODEL_FILE = "yamnet.tflite";
    private static final String LABEL_FILE = "yamnet_labels.txt";
    private static final int SAMPLE_RATE = 16000;
    /**
     * TALK results are checked against the lower 0.3 threshold in isDetected. Every other type is
     * checked against this one.
     */
    private static final float CONFIDENCE_THRESHOLD = 0.4f;  // 通用检测阈值
    private static final float TALK_CONFIDENCE_THRESHOLD = 0.3f;  // 说话检测阈值
    
    // 目标RMS值
    private static final float TARGET_RMS = 0.05f;
    
    private Interpreter interpreter;
    private List<String> labels;
    private boolean isLoaded = false;
    
    // float输入用的ByteBuffer及shape
    private ByteBuffer inputBuffer;
    private int[] inputShape;
    private ByteBuffer outputBuffer;
    private int[] outputShape;

    private Interpreter sleepClassifier; // 睡眠分类模型
    private double[] scalerMean;         // 归一化均值
    private double[] scalerScale;        // 归一化缩放系数
    private String[] sleepLabelNames;    // 睡眠分类标签
    private ByteBuffer embeddingBuffer;  // 用于存储 YAMNet embedding 输出
    /**
     * Both indices stay -1 until loadModel finds a matching output tensor. classify needs both of
     * them to be non-negative before it runs inference.
     */
    private int yamnetEmbeddingIdx = -1; // YAMNet embedding 输出张量索引
    private int yamnetScoresIdx = -1;    // YAMNet scores 输出张量索引
    
    // 声音类型枚举
    public enum SoundType {
        SNORE,    // 打鼾
        TALK,     // 说话
        WAKE,     // 醒来
        TURN,     // 翻身
        COUGH,    // 咳嗽
        UNKNOWN   // 未知
    }
    
    // 分类结果
    public static class ClassificationResult {
        public SoundType type = SoundType.UNKNOWN;
        public float confidence = 0.0f;
        public String label = "";
        
        /**
         * For results built by classify, the minimums applied there (0.6 for snoring, 0.5 for
         * speech, 0.8 for cough) are above these thresholds, so any typed result from classify
         * passes. WAKE and TURN are never assigned there.
         */
        public boolean isDetected() {
            if (type == SoundType.UNKNOWN) {
                return false;
            }
            
            // 对speech类别使用单独的阈值
            if (type == SoundType.TALK) {
                return confidence >= TALK_CONFIDENCE_THRESHOLD;
            }
            
            // 对其他类别使用标准阈值
            return confidence >= CONFIDENCE_THRESHOLD;
        }
    }
    
    /**
     * The load steps run in sequence, so a failure in loadModel skips the other loads and leaves
     * isLoaded false. A missing text label file does not fail construction, because loadLabels
     * falls back to YAMNetLabels.
     */
    public YAMNetClassifierTFLite(Context context) {
        try {
            loadModel(context);
            loadLabels(context);
            loadSleepClassifier(context);
            isLoaded = true;
            Log.d(TAG, "YAMNet TFLite 模型加载成功");
        } catch (Exception e) {
            Log.e(TAG, "YAMNet TFLite 模型加载失败", e);
            isLoaded = false;
        }
    }
    
    /**
     * The input buffer holds inputShape[0] floats at 4 bytes each, so the model's input tensor is
     * treated as a flat sample array. The output loop tags any output whose second dimension is
     * 1024 as the embedding. Every other output with two or more dimensions becomes the scores
     * index, so if several qualify, the last one wins.
     */
    private void loadModel(Context context) throws IOException {
        Interpreter.Options options = new Interpreter.Options();
        options.setNumThreads(2);
        MappedByteBuffer modelBuffer = loadModelFile(context);
        interpreter = new Interpreter(modelBuffer, options);
        inputShape = interpreter.getInputTensor(0).shape();
        outputShape = interpreter.getOutputTensor(0).shape();
        Log.d(TAG, "模型输入形状: " + arrayToString(inputShape));
        Log.d(TAG, "模型输出形状: " + arrayToString(outputShape));
        inputBuffer = ByteBuffer.allocateDirect(inputShape[0] * 4);
        inputBuffer.order(ByteOrder.nativeOrder());
        
        // 检测输出张量索引（YAMNet 可能有多个输出）
        int outputCount = interpreter.getOutputTensorCount();
        Log.d(TAG, "YAMNet 输出张量数量: " + outputCount);
        for (int i = 0; i < outputCount; i++) {
            int[] shape = interpreter.getOutputTensor(i).shape();
            Log.d(TAG, "  输出[" + i + "] 形状: " + arrayToString(shape));
            // 第二维为 1024 的视为 embedding，其余视为 scores
            if (shape.length >= 2 && shape[1] == 1024) {
                yamnetEmbeddingIdx = i;
            } else if (shape.length >= 2) {
                yamnetScoresIdx = i;
            }
        }
        Log.d(TAG, "Embedding 输出索引: " + yamnetEmbeddingIdx + ", Scores 输出索引: " + yamnetScoresIdx);
        
        // 输出buffer大小取第一个输出与 embedding 中的较大值
        int outputSize = outputShape[1];
        // The scores buffer must fit whichever is wider: output 0 or the embedding. For example,
        // widths 521 and 1024 give 1024 floats, which is 4096 bytes.
        if (yamnetEmbeddingIdx >= 0) {
            int embSize = interpreter.getOutputTensor(yamnetEmbeddingIdx).shape()[1];
            outputSize = Math.max(outputSize, embSize);
        }
        outputBuffer = ByteBuffer.allocateDirect(outputSize * 4);
        outputBuffer.order(ByteOrder.nativeOrder());
    }
    
    /**
     * openFd only works on assets stored uncompressed in the APK. The file is mapped read-only
     * from its start offset for its declared length. The mapping stays usable after the descriptor
     * is closed in finally.
     */
    private MappedByteBuffer loadModelFile(Context context) throws IOException {
        AssetFileDescriptor fileDescriptor = context.getAssets().openFd(MODEL_FILE);
        try {
            FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
            FileChannel fileChannel = inputStream.getChannel();
            long startOffset = fileDescriptor.getStartOffset();
            long declaredLength = fileDescriptor.getDeclaredLength();
            return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
        } finally {
            fileDescriptor.close();
        }
    }
    
    /**
     * Blank lines are dropped and surrounding whitespace is trimmed, so the list index follows the
     * order of non-empty lines.
     */
    private void loadLabels(Context context) {
        labels = new ArrayList<>();
        try {
            InputStream is = context.getAssets().open(LABEL_FILE);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                String label = line.trim();
                if (!label.isEmpty()) {
                    labels.add(label);
                }
            }
            reader.close();
            Log.d(TAG, "加载了 " + labels.size() + " 个标签");
        } catch (IOException e) {
            Log.w(TAG, "标签文件加载失败，使用默认标签");
            labels = YAMNetLabels.getLabels();
        }
    }
    
    // 加载sleep分类器及参数
    private void loadSleepClassifier(Context context) throws Exception {
        // 加载模型
        AssetFileDescriptor afd = context.getAssets().openFd("sleep_classifier.tflite");
        try {
            FileInputStream fis = new FileInputStream(afd.getFileDescriptor());
            FileChannel fc = fis.getChannel();
            long start = afd.getStartOffset();
            long declaredLength = afd.getDeclaredLength();
            MappedByteBuffer modelBuffer = fc.map(FileChannel.MapMode.READ_ONLY, start, declaredLength);
            Interpreter.Options options = new Interpreter.Options();
            options.setNumThreads(2);
            sleepClassifier = new Interpreter(modelBuffer, options);
        } finally {
            afd.close();
        }
        
        // 加载scaler参数
        String scalerJson = readAssetString(context, "scaler_params.json");
        JSONObject scalerObj = new JSONObject(scalerJson);
        JSONArray meanArr = scalerObj.getJSONArray("mean");
        JSONArray scaleArr = scalerObj.getJSONArray("scale");
        scalerMean = new double[meanArr.length()];
        scalerScale = new double[scaleArr.length()];
        // Indexing is driven by the length of "mean", and "scale" is read at the same positions.
        // classify later reads 1024 entries from each array.
        for (int i = 0; i < meanArr.length(); i++) {
            scalerMean[i] = meanArr.getDouble(i);
            scalerScale[i] = scaleArr.getDouble(i);
        }
        
        // 加载标签
        String labelsJson = readAssetString(context, "sleep_labels.json");
        // The order of names in sleep_labels.json must match the output order of the sleep model,
        // because classify picks a name by the argmax index.
        JSONArray labelsArr = new JSONArray(labelsJson);
        sleepLabelNames = new String[labelsArr.length()];
        for (int i = 0; i < labelsArr.length(); i++) {
            sleepLabelNames[i] = labelsArr.getString(i);
        }
        
        // 初始化 embedding buffer（1024 个 float = 4096 字节）
        embeddingBuffer = ByteBuffer.allocateDirect(1024 * 4);
        embeddingBuffer.order(ByteOrder.nativeOrder());
        
        Log.d(TAG, "SleepClassifier 加载成功，类别: " + Arrays.toString(sleepLabelNames));
    }
    // 工具方法：读取asset文件为String
    private String readAssetString(Context context, String filename) throws Exception {
        // The whole asset is buffered in memory 4 KB at a time, then decoded as UTF-8 for the JSON
        // parser.
        InputStream is = context.getAssets().open(filename);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = is.read(buffer)) != -1) {
            baos.write(buffer, 0, len);
        }
        is.close();
        return baos.toString("UTF-8");
    }
    
    /**
     * 音频分类
     * @param audioData 短整型 PCM 音频数据 (16kHz)
     * @param dataLength 有效数据长度
     * @return 分类结果
     */
    public ClassificationResult classify(short[] audioData, int dataLength) {
        // When construction failed or close has run, an empty UNKNOWN result is returned without
        // touching any buffer.
        if (!isLoaded || interpreter == null) {
            return new ClassificationResult();
        }
        try {
            // 预处理：将 short[] 转换为 float[]，并归一化
            float[] input = preprocessAudio(audioData, dataLength);
            
            // 计算RMS能量
            double sumSquares = 0;
            for (float v : input) sumSquares += v * v;
            // RMS is computed over the whole padded window, so padding with zeros lowers it.
            // Windows below 0.005 are rejected before inference. For example, an RMS of 0.004
            // returns UNKNOWN.
            double rms = Math.sqrt(sumSquares / input.length);

            // 能量门槛，过滤低能量片段
            if (rms < 0.005) {
                Log.d(TAG, "输入能量过低(RMS=" + String.format(Locale.getDefault(), "%.6f", rms) + ")，跳过推理");
                return new ClassificationResult();
            }

            // RMS归一化
            if (rms > 1e-6) { // 避免除以0
                // The gain pulls the window toward an RMS of 0.05. For example, an RMS of 0.02
                // gives a factor of 2.5, and an RMS of 0.2 gives 0.25, which quietens the window.
                // The gain is capped at 10.
                float scaleFactor = (float) (TARGET_RMS / rms);
                // 限制缩放倍数，避免极端放大
                if (scaleFactor > 10.0f) scaleFactor = 10.0f;
                for (int i = 0; i < input.length; i++) {
                    input[i] *= scaleFactor;
                }
            }
            
            // Every buffer is reset to position 0 so the interpreter reads and writes from the
            // start. Each one is reused from the previous call.
            inputBuffer.clear();
            for (float v : input) inputBuffer.putFloat(v);
            inputBuffer.rewind();
            outputBuffer.clear();
            outputBuffer.rewind();
            embeddingBuffer.clear();
            embeddingBuffer.rewind();
            
            // 使用 runForMultipleInputsOutputs 来获取 embedding（sleep 分类的关键输入）
            if (yamnetEmbeddingIdx >= 0 && yamnetScoresIdx >= 0) {
                // The outputs are keyed by tensor index. This lets one run fill both the scores
                // and the embedding.
                Map<Integer, Object> outputs = new HashMap<>();
                outputs.put(yamnetScoresIdx, outputBuffer);       // scores
                outputs.put(yamnetEmbeddingIdx, embeddingBuffer); // embedding -> sleep 分类输入
                interpreter.runForMultipleInputsOutputs(new Object[]{inputBuffer}, outputs);
                
                // 提取 embedding (1024维)
                embeddingBuffer.rewind();
                float[] embedding = new float[1024];
                for (int i = 0; i < 1024; i++) {
                    embedding[i] = embeddingBuffer.getFloat();
                }
                
                // 归一化
                float[] normalized = new float[1024];
                for (int i = 0; i < 1024; i++) {
                    // Standard scaling with the loaded parameters: for example, 0.3 with mean 0.1
                    // and scale 0.5 becomes 0.4.
                    normalized[i] = (float)((embedding[i] - scalerMean[i]) / scalerScale[i]);
                }
                
                // 推理
                ByteBuffer sleepInput = ByteBuffer.allocateDirect(1024 * 4);
                sleepInput.order(ByteOrder.nativeOrder());
                for (int i = 0; i < 1024; i++) sleepInput.putFloat(normalized[i]);
                sleepInput.rewind();
                
                // The output buffer is sized from the number of label names, one float per class.
                int n = sleepLabelNames.length;
                ByteBuffer sleepOutput = ByteBuffer.allocateDirect(n * 4);
                sleepOutput.order(ByteOrder.nativeOrder());
                sleepClassifier.run(sleepInput, sleepOutput);
                sleepOutput.rewind();
                
                float[] sleepScores = new float[n];
                int maxIdx = 0;
                // Argmax that uses a strict greater-than, so on a tie the earliest index is kept.
                for (int i = 0; i < n; i++) {
                    sleepScores[i] = sleepOutput.getFloat();
                    if (sleepScores[i] > sleepScores[maxIdx]) maxIdx = i;
                }
                
                String label = sleepLabelNames[maxIdx];
                float confidence = sleepScores[maxIdx];
                
                // 构造结果
                ClassificationResult result = new ClassificationResult();
                // The label and confidence are recorded even when the type stays UNKNOWN. For
                // example, "snoring" at 0.55 keeps that label and score but gets type UNKNOWN.
                // Matching is exact and case-sensitive against the names from sleep_labels.json.
                result.confidence = confidence;
                result.label = label;
                
                // 结果过滤
                if (label.equals("snoring") && confidence >= 0.6f) {
                    result.type = SoundType.SNORE;
                } else if (label.equals("speech") && confidence >= 0.5f) {
                    result.type = SoundType.TALK;
                } else if (label.equals("cough") && confidence >= 0.8f) {
                    result.type = SoundType.COUGH;
                } else {
                    result.type = SoundType.UNKNOWN;
                }
                
                // 调试输出
                StringBuilder probStr = new StringBuilder();
                probStr.append("SleepCls: ");
                for (int i = 0; i < sleepLabelNames.length; i++) {
                    probStr.append(sleepLabelNames[i]).append(":").append(String.format("%.2f", sleepScores[i])).append(" ");
                }
                Log.d(TAG, probStr.toString());
                
                return result;
            } else {
                // Reached when loadModel did not find both an embedding output and a scores
                // output.
                Log.e(TAG, "YAMNet 多输出索引无效，无法提取 embedding");
                return new ClassificationResult();
            }
        } catch (Exception e) {
            // Any failure in preprocessing or inference is logged, and the caller gets an UNKNOWN
            // result instead of an exception.
            Log.e(TAG, "YAMNet 分类失败: " + e.getClass().getSimpleName() + " - " + e.getMessage(), e);
            return new ClassificationResult();
        }
    }
    
    private float[] preprocessAudio(short[] input, int length) {
        // Samples are divided by 32768 to fall in [-1, 1): for example, -32768 becomes -1.0 and
        // 16384 becomes 0.5. Input longer than the model window is truncated, and shorter input is
        // zero-padded to inputShape[0].
        float[] output = new float[inputShape[0]];
        int count = Math.min(length, output.length);
        
        for (int i = 0; i < count; i++) {
            output[i] = input[i] / 32768.0f;
        }
        
        // 补零
        for (int i = count; i < output.length; i++) {
            output[i] = 0.0f;
        }
        
        return output;
    }
    
    /**
     * Both interpreters are set to null after closing, so a later classify call returns an UNKNOWN
     * result instead of using a released interpreter.
     */
    public void close() {
        if (interpreter != null) {
            interpreter.close();
            interpreter = null;
        }
        if (sleepClassifier != null) {
            sleepClassifier.close();
            sleepClassifier = null;
        }
        isLoaded = false;
    }
    
    public boolean isLoaded() {
        return isLoaded;
    }
    
    private String arrayToString(int[] array) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < array.length; i++) {
            sb.append(array[i]);
            if (i < array.length - 1) sb.append(", ");
        }
        sb.append("]");
        return sb.toString();
    }
}
