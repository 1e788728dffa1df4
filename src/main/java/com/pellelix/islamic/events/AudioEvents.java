package com.pellelix.islamic.events;

/**
 * Ayah audio message between the Quran pages and AyahAudioService: play ("play", "pause", "loop",
 * "stop"), type, loop count, event ("change_ayah_highlight") and sura number. A Java bean, because
 * callers use both the property and the setX/getX form.
 */
public class AudioEvents {
    private String play;
    private String type;
    private int loop;
    private String event;
    private int suraNumber;

    public String getPlay() {
        return play;
    }

    public void setPlay(String play) {
        this.play = play;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getLoop() {
        return loop;
    }

    public void setLoop(int loop) {
        this.loop = loop;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public int getSuraNumber() {
        return suraNumber;
    }

    public void setSuraNumber(int suraNumber) {
        this.suraNumber = suraNumber;
    }
}
