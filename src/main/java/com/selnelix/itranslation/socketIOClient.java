/*
 * Records 16 kHz mono 16-bit microphone audio and streams it to a speech-recognition server over
 * one of two transports chosen by startRecord's version argument. For "v1", getSocket opens a
 * Socket.IO connection; once its connect event arrives within two seconds, run() on a separate
 * thread pushes PCM chunks as voice_push_event messages. Partial texts collect in textBuff and are
 * delivered as one string on server_response_end. For "v2", a worker thread opens the Asr_v2
 * WebSocket, sends raw PCM frames itself, stops at 30 seconds of audio, sends "EOF" and passes
 * each nbest result on. Both paths share the AudioRecord, the isRecording and isStopRequested
 * flags and the two callbacks; recognition results are posted to the UI thread, while
 * RecordingCallback methods run on worker threads.
 */
package com.selnelix.itranslation;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class socketIOClient implements Runnable {
    /**
     * Also drives the v2 length cap: 16000 samples per second times 30 gives 480000 samples.
     */
    private static final int mSampleRateInHz = 16000;
    private static final int mChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private static final int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private static final int mAudioSource = MediaRecorder.AudioSource.MIC;
    private Activity mActivity;
    private String asrUrl;
    private String asrUrl_v2;
    private Thread mThread;
    private boolean isRecording = false;
    /**
     * Minimum buffer size AudioRecord reports for this format; both loops read six times this many
     * bytes at once.
     */
    private int mBufferSizeInBytes;
    /**
     * Created in the constructor and released by stopRecord; a released recorder reports
     * STATE_UNINITIALIZED, so each recording loop builds a new one before starting.
     */
    private AudioRecord mAudioRecord = null;
    private Socket mSocket;
    /**
     * Collects v1 partial results; replaced at each startRecord and read whole when the end event
     * arrives.
     */
    private StringBuilder textBuff;
    private ResultCallback mResultsCallback;
    private String lang;
    /**
     * Set by stopRecord and checked after the connect wait, so a stop during connection closes the
     * link without recording.
     */
    private boolean isStopRequested = false;

    public socketIOClient(Activity activity, String asrUrl, String asrUrl_v2) {
        this.asrUrl = asrUrl;
        this.asrUrl_v2 = asrUrl_v2;
        mActivity = activity;
        mBufferSizeInBytes = AudioRecord.getMinBufferSize(mSampleRateInHz, mChannelConfig, mAudioFormat);
        mAudioRecord = new AudioRecord(mAudioSource, mSampleRateInHz, mChannelConfig, mAudioFormat, mBufferSizeInBytes);
    }

    /**
     * Called from connection threads, so the toast is posted to the UI thread; with a null
     * activity the message is dropped.
     */
    private void showToast(final String msg) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Resets per-session state, then connects on a new thread so the caller is not blocked by the
     * two-second wait; any version other than "v1" or "v2" does nothing beyond the reset.
     */
    public void startRecord(ResultCallback resultCallback, String lang, String version) {
        textBuff = new StringBuilder();
        mResultsCallback = resultCallback;
        this.lang = lang;
        this.isStopRequested = false;
        this.isRecording = false;
        if (version.equals("v1")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mSocket = getSocket();
                        // The one-shot latch turns the asynchronous connect event into a blocking
                        // wait of at most two seconds; the listener is removed afterwards so it
                        // does not stay on the socket.
                        final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
                        Emitter.Listener connectListener = new Emitter.Listener() {
                            @Override
                            public void call(Object... args) {
                                latch.countDown();
                            }
                        };
                        mSocket.on(Socket.EVENT_CONNECT, connectListener);
                        boolean connected = latch.await(2, TimeUnit.SECONDS);
                        mSocket.off(Socket.EVENT_CONNECT, connectListener);
                        // 连接是否成功
                        if (!connected) {
                            Log.e("SocketIO", "Connection timed out");
                            showToast("网络状态不佳，请稍后尝试");

                            // 通知UI连接失败
                            if (recordingCallback != null) {
                                recordingCallback.onConnectFailed();
                            }
                            closeSocketV1();
                        } else {
                            // 如果在连接过程中用户已经请求停止，则直接返回
                            if (isStopRequested) {
                                Log.i("SocketIO", "User stopped before connection");
                                closeSocketV1();
                                return;
                            }
                            // destroyThread clears isRecording and always resets mThread to null,
                            // so the check below starts a fresh thread running run() each time.
                            destroyThread();
                            isRecording = true;
                            if (mThread == null) {
                                mThread = new Thread(socketIOClient.this);
                                mThread.start();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showToast("连接异常");
                    }
                }
            }).start();
        } else if (version.equals("v2")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Asr_v2 asrV2Client = null;
                    try {
                        String apikey2 = mActivity.getString(R.string.asr_v2_apikey);
                        // The v2 URL is the base plus apikey, ts, lang and
                        // continuous_decoding=false as query parameters.
                        asrV2Client = new Asr_v2(asrUrl_v2 + getHandShakeParams(apikey2, lang, "false"));
                        boolean connected = false;
                        try {
                            // connectBlocking waits up to two seconds for the handshake; an
                            // interrupt leaves connected false and takes the failure path.
                            connected = asrV2Client.connectBlocking(2, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (!connected) {
                            // 连接未在2秒内建立
                            Log.e("Asr_v2", "Connection timed out");
                            showToast("网络状态不佳，请稍后尝试");

                            // 通知UI连接失败
                            if (recordingCallback != null) {
                                recordingCallback.onConnectFailed();
                            }
                            asrV2Client.close();
                            return;
                        }
// 如果在连接过程中用户请求停止则直接返回
                        if (isStopRequested) {
                            Log.i("Asr_v2", "User stopped before connection");
                            asrV2Client.close();
                            return;
                        }
                        isRecording = true;
                        int size = 0;
                        try {
                            // Holds six minimum-sized chunks; e.g. a minimum of 1280 bytes gives a
                            // 7680-byte buffer and reads of up to 7680 bytes.
                            byte[] buffer = new byte[mBufferSizeInBytes * 6];
                            if (mAudioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                                mBufferSizeInBytes = AudioRecord.getMinBufferSize(mSampleRateInHz, mChannelConfig, mAudioFormat);
                                mAudioRecord = new AudioRecord(mAudioSource, mSampleRateInHz, mChannelConfig, mAudioFormat, mBufferSizeInBytes);
                            }
                            mAudioRecord.startRecording();
                            while (isRecording && mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                                int readSize = mAudioRecord.read(buffer, 0, mBufferSizeInBytes * 6);
                                if (readSize > 0) {
                                    // readSize counts bytes and each 16-bit sample takes two, so
                                    // size counts samples; 480000 samples at 16000 per second is
                                    // 30 seconds.
                                    size += readSize / 2;
                                    // 录音时长上限为30秒
                                    if (size >= mSampleRateInHz * 30) {
                                        // Releases the recorder and calls recordingCallback
                                        // without a null check, so a v2 session that reaches the
                                        // cap requires the callback to be set.
                                        stopRecordingWithTimeout();
                                        break;
                                    }
                                    // Only the bytes actually read are sent, copied into an array
                                    // of exactly that length.
                                    byte[] data = new byte[readSize];
                                    for (int i = 0; i < readSize; i++) {
                                        data[i] = buffer[i];
                                    }
                                    asrV2Client.send(data);
                                } else {
                                    break;
                                }
                            }
                                // 在录音结束时发送EOF信号
                        if (!Thread.currentThread().isInterrupted()) {
                            Log.e("Asr_v2", "Sending EOF");
                            asrV2Client.send("EOF");
                        }


                            // Holds the connection open for 60 seconds after EOF, during which
                            // onMessage keeps delivering results, then closes it.
                            Thread.sleep(1000 * 60);

                            asrV2Client.close();
                        } catch (Throwable t) {
                            // Any error while recording or sending stops and releases the recorder
                            // and closes the client.
                            Log.e("lu", "Recording Failed: " + t.getMessage());
                            stopRecord();
                            asrV2Client.close();
                        }
                    } catch (URISyntaxException e) {
                        // Thrown by the Asr_v2 constructor when the built URL is not a valid URI;
                        // nothing is recorded then.
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Does nothing when no socket was built; otherwise disconnects and closes it.
     */
    private void closeSocketV1() {
        if (mSocket != null) {
            mSocket.disconnect();
            mSocket.close();
        }
    }

    /**
     * 销毁线程方法
     */
    public void destroyThread() {
        try {
            // Clearing the flag ends run()'s loop at its next check; the thread is interrupted
            // only while it reports RUNNABLE.
            isRecording = false;
            if (null != mThread && Thread.State.RUNNABLE == mThread.getState()) {
                try {
                    mThread.interrupt();
                } catch (Exception e) {
                    mThread = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mThread = null;
        }
    }


    public void stopRecord() {
        // Both flags are set so a pending connection aborts and either loop exits; an
        // IllegalStateException from stop is ignored so release still runs.
        isStopRequested = true;
        isRecording = false;
        if (mAudioRecord != null) {
            if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                try {
                    mAudioRecord.stop();
                } catch (IllegalStateException e) {
                }
            }
            mAudioRecord.release();
        }
    }

    private RecordingCallback recordingCallback;

    public void setRecordingCallback(RecordingCallback callback) {
        this.recordingCallback = callback;
    }

    /**
     * Called from the v2 loop at the 30-second cap, so onRecordingTimeout runs on that worker
     * thread, not the UI thread.
     */
    private void stopRecordingWithTimeout() {
        // 停止录音的操作
        isRecording = false;

        stopRecord();

        // 通知UI录音时长到达限制
        recordingCallback.onRecordingTimeout();
    }

    /**
     * The v1 loop ends on a zero-length or failed (negative) read, e.g. after stopRecord released
     * the recorder, or when isRecording is cleared, then sends the end marker.
     */
    @Override
    public void run() {
        isRecording = true;
        try {
            byte[] buffer = new byte[mBufferSizeInBytes * 6];
            // Same recorder rebuild as the v2 path, needed after stopRecord released the previous
            // one.
            if (mAudioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                mBufferSizeInBytes = AudioRecord.getMinBufferSize(mSampleRateInHz, mChannelConfig, mAudioFormat);
                mAudioRecord = new AudioRecord(mAudioSource, mSampleRateInHz, mChannelConfig, mAudioFormat, mBufferSizeInBytes);
            }
            mAudioRecord.startRecording();
            while (isRecording&& mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {

                int readSize = mAudioRecord.read(buffer, 0, mBufferSizeInBytes * 6);

                if (readSize > 0) {

                    byte[] data = new byte[readSize];
                    // Copies only the bytes read, so a short final chunk carries no stale bytes
                    // from earlier reads.
                    System.arraycopy(buffer, 0, data, 0, readSize);
                    pushVoice(data);
                } else {
                    break;
                }

            }

            // A null chunk makes pushVoice send the "EOF" marker; the server's end event then
            // triggers delivery of textBuff.
            pushVoice(null);

        } catch (Throwable t) {
            Log.e("lu", "Recording Failed");
            stopRecord();
        }
    }

/*---------------------接入 v2 的函数-----------------------*/

    public String getHandShakeParams(String appKey, String lang, String continuousDecoding) {
        // Whole seconds since the epoch, e.g. 12345 ms gives "12".
        String ts = "" + (System.currentTimeMillis() / 1000);
        String paramContent;
        try {
            // Values are joined as given, with no URL encoding.
            paramContent = "?apikey=" + appKey + "&ts=" + ts + "&lang=" + lang + "&continuous_decoding=" + continuousDecoding;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return paramContent;
    }

    /**
     * WebSocket client for v2; the recording thread sends frames through it, and results are
     * handed to the UI thread.
     */
    public class Asr_v2 extends WebSocketClient {

        public Asr_v2(String url) throws URISyntaxException {
            super(new URI(url));
        }

        @Override
        public void onOpen(ServerHandshake shake) {
            System.out.println("握手...");
            // Logs every header of the handshake response to standard output.
            Iterator<String> it = shake.iterateHttpFields();
            while (it.hasNext()) {
                String key = it.next();
                String value = shake.getFieldValue(key);
                System.out.println(key + ":" + value);
            }

        }

        @Override
        public void onMessage(String message) {
            System.out.println(message);
            com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(message);
            // Only messages with an nbest array carry text; the first entry's result is passed on,
            // and other messages are only printed.
            if (jsonObject.containsKey("nbest")) {
                com.alibaba.fastjson.JSONArray jsonArray = jsonObject.getJSONArray("nbest");
                jsonObject = jsonArray.getJSONObject(0);
                String result = jsonObject.getString("result");
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mResultsCallback != null) {
                            // The callback runs on the UI thread and is skipped if it has been
                            // cleared.
                            mResultsCallback.arResult(result);
                        }
                    }
                });
            }
        }

        @Override
        public void onClose(int i, String s, boolean b) {
            System.out.println("连接关闭...");
        }

        @Override
        public void onError(Exception e) {
            System.out.println("异常" + e);
        }
    }

    /*====================接入V1的函数=================*/
    public Socket getSocket() {
        try {
            IO.Options options = new IO.Options();
            options.reconnection = false;      // 不自动重连
            options.forceNew = true;           // 强制新连接
            options.timeout = 2000;            // 连接超时时间（毫秒）

            mSocket = IO.socket(asrUrl, options);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        try {
            JSONObject json = new JSONObject();
            json.put("language_code", lang);
            json.put("sample_rate", "16000"); // 设置 sample_rate 参数
            // off() with no arguments removes every listener before the handlers are added.
            mSocket.off();
            mSocket.on("server_response", onNewMessage);
            mSocket.on("server_response_end", onEndMessage);
            mSocket.on("error", errorMessage);
            mSocket.connect();
            mSocket.emit("connect_event", json);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mSocket;
    }

    private Emitter.Listener errorMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.e("TAG", "call: " + args);
        }
    };

    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Each server_response carries a JSON object whose "data" string is appended to
            // textBuff; nothing reaches the UI until the end event.
            org.json.JSONObject data = (org.json.JSONObject) args[0];
            String text = null;
            try {
                text = data.getString("data");
                textBuff.append(text);
                Log.e("newResult", text);
            } catch (org.json.JSONException e) {
                Log.e("EmitterWrong:", e.toString());
            }

        }
    };

    private Emitter.Listener onEndMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            // Delivers the joined text on the UI thread, then closes the socket, so a v1 session
            // ends after one end event.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mResultsCallback != null) {

                        mResultsCallback.arResult(textBuff.toString());
                    }
                    mSocket.close();
                    mSocket.disconnect();
                }
            });

        }
    };

    /**
     * 推送数据
     */
    public void pushVoice(byte[] data) {
        // Chunks are dropped while the socket is missing or not connected, such as before
        // connection or after close.
        if (mSocket != null && mSocket.connected()) {
            JSONObject json = new JSONObject();
            try {
                if (data == null) {
                    // Audio chunks and the end marker share the voiceData key, so the server tells
                    // them apart by value.
                    json.put("voiceData", "EOF");
                } else {
                    json.put("voiceData", data);
                }
                mSocket.emit("voice_push_event", json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Receives recognition text, either the whole v1 transcript or each v2 nbest result, and every
     * call here is made on the UI thread.
     */
    public interface ResultCallback {
        void arResult(String result);
    }

    /**
     * Both methods are called on the connecting or recording worker thread, so UI work inside them
     * must switch threads itself.
     */
    public interface RecordingCallback {
        void onRecordingTimeout();

        void onConnectFailed();
    }
}
