/*
 * Holds the program's shared string keys and integer codes as static fields, plus one mutable
 * static string. The string constants are distinct text values. Several small groups of integer
 * codes reuse the same numbers, so a code only has meaning within its own group. Nothing here runs
 * on its own; every member is read or written through the class name.
 */
package com.pellelix.islamic.utils;

/**
 * Has only static members, so callers use the class name directly rather than an instance.
 */
public class Constants {

    /**
     * The two language codes, "ar" and "en", sit apart from the key strings that follow.
     */
    public static final String ARABIC = "ar";
    public static final String ENGLISH = "en";
    public static final String ERAB_TEXT = "erab_text";
    public static final String MEANING_TEXT = "meaning_text";
    public static final String TAFSER = "tafser";
    public static final String TAFSER_TEXT = "tafser_text";
    public static final String REASON_TEXT = "reason_text";
    public static final String MOSHUF = "moshuf";
    public static final String AZKAR = "azkar";
    public static final String POPUP = "popup";
    public static final String VIRTUE = "virtue";
    public static final String STORY = "story";
    public static final String CONTENT = "content";
    /**
     * These keys begin with an underscore, unlike most other keys here; use them exactly as
     * written.
     */
    public static final String START_SURA = "_start_sura";
    public static final String START_AYAH = "_start_ayah";
    public static final String END_SURA = "_end_sura";
    public static final String END_AYAH = "_end_ayah";
    public static final String PLAYLIST_REPEAT_NUM = "_playlist_repeat_number";
    public static final String REPEAT_NUM = "_repeat_number";
    public static final String TAFSER_AUDIO = "tafser_audio";
    public static final String COMPETITIONS = "competitions";
    public static final String SURA_AUDIO = "sura_audio";
    public static final String SURA = "sura";
    public static final String AYAH = "ayah";
    public static final String PAGE = "page";
    /**
     * Unlike the plain "page" key above, this value ends with an underscore.
     */
    public static final String PAGES = "pages_";
    public static final String HIZB = "hizb";
    public static final String JUZA = "juza";
    public static final String SURA_LIST = "sura_list";
    public static final String PAGE_LIST = "page_list";
    public static final String HIZB_LIST = "hizb_list";
    public static final String JUZA_LIST = "juza_list";
    public static final String MEDIA = "media";
    public static final String STORIES = "stories";
    public static final String CONCLUSION = "conclusion";
    public static final String CLIPS = "clips";
    public static final String AUDIO = "audio";
    public static final String VIDEO = "video";
    public static final String MAIN = "main";
    public static final String SEARCH = "search";
    public static final String PARAMS = "params";
    public static final String READ = "read";
    public static final String PLAYLIST = "playlist";
    public static final String TAHJUD = "tahajud";
    public static final String ENTITY = "entity";
    public static final String OBJECT_ID = "objectId";
    public static final String OBJECT_TITLE = "objectTitle";
    public static final String TAHJUD_IMG = "tahajud_img";
    public static final String SITES = "sites";
    public static final String LOOP = "loop";
    public static final String PLAY = "play";
    public static final String PAUSE = "pause";
    public static final String STOP = "stop";
    public static final String NEXT = "next";
    public static final String PREV = "previous";
    public static final String SEEK_TO = "seek_to";
    public static final String MEMORY = "memory";
    public static final String PROGRESS = "progress";
    public static final String REPEAT = "repeat";
    /**
     * The values end in "11", so they do not equal the plain words "buffering" and "ready";
     * matching either word alone will fail.
     */
    public static final String BUFFERING = "buffering11";
    public static final String READY = "ready11";
    public static final String WAITING = "waiting";
    public static final String DURATION = "duration";
    public static final String CHANGE_AYAH_HIGHLIGH = "change_ayah_highlight";
    public static final String TYPE = "type";
    public static final String CLIPS_TYPE = "clips_type";
    public static final String REC_TYPE = "rec_type";
    public static final String POSITION = "position";
    public static final String AYAH_TEXT = "ayah_text";
    /**
     * Both UI codes are 1 and 2, the same numbers that MORATAL and SURAS use below.
     */
    public static final int BUTTON_UI = 1;
    public static final int LAYOUT_UI = 2;
    /**
     * This group runs 0 to 5 with no gaps, from BACKGROUND through CLEAR_HIGHLIGHT.
     */
    public static final int BACKGROUND = 0;
    public static final int MORATAL = 1;
    public static final int SURAS = 2;
    public static final int MEMORIES = 3;
    public static final int EASY_READING = 4;
    public static final int CLEAR_HIGHLIGHT = 5;
    /**
     * Here READING is 1, MEDIA_REC is 2 and TEACHER is 3, which overlaps the group above.
     */
    public static final int MEDIA_REC = 2;
    public static final int READING = 1;
    public static final int TEACHER = 3;
    /**
     * In this group the values are not in declaration order: SIGN is 1, NUMBER is 2, TEXT is 3,
     * and PRAY and HIGHLIGHT are both 4.
     */
    public static final int SIGN = 1;
    public static final int TEXT = 3;
    public static final int PRAY = 4;
    public static final int HIGHLIGHT = 4;
    public static final int NUMBER = 2;
    /**
     * MORNING, EVENING and SLEEP take 1, 2 and 3.
     */
    public static final int MORNING = 1;
    public static final int EVENING = 2;
    public static final int SLEEP = 3;
    /**
     * This is the only non-final field, so any code can reassign it. It is null until something
     * writes to it, and that one value is shared by every reader.
     */
    public static  String CURRENT_HIGHLIGHT;

}
