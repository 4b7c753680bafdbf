package com.selnelix.itranslation;

import java.io.Serializable;

/**
 * One chat bubble. FileService serializes lists of it to yuntrans.dat, so the cached speech
 * (voiceStream) is kept with the history.
 */
public class ChatMsgEntity implements Serializable {

    private String name;

    private String date;

    private String text;

    /**
     * true: a translation result (left bubble), false: the user's own text (right bubble)
     */
    private boolean msgType;

    /**
     * 语言名称，如 "中文-简体"
     */
    private String lan;

    /**
     * whether the bubble shows the speaker
     */
    private boolean TTS;

    /**
     * length of the speech being played, in ms; 0 when not playing
     */
    private int duration;

    /**
     * cached speech audio
     */
    private byte[] voiceStream;

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean getMsgType() {
        return msgType;
    }

    public void setMsgType(boolean msgType) {
        this.msgType = msgType;
    }

    public String getLan() {
        return lan;
    }

    public void setLan(String lan) {
        this.lan = lan;
    }

    public boolean getTTS() {
        return TTS;
    }

    public void setTTS(boolean TTS) {
        this.TTS = TTS;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public byte[] getVoiceStream() {
        return voiceStream;
    }

    public void setVoiceStream(byte[] voiceStream) {
        this.voiceStream = voiceStream;
    }
}
