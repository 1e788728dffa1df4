// Stands in for the app's backend (APIClient.BASE_URL, http://backend.example/) and its content
// hosts in tests and the start: the calls of api/APIInterface.kt, answered from stubs/server/data.
package com.pellelix.islamic.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The API calls, the data they are answered from and what users store through them. */
final class BackendApi {
    /** One request as the handlers read it: decoded path segments, query and headers. */
    static final class Req {
        final String method;
        final List<String> seg;
        final Map<String, String> query;
        final Map<String, String> headers;
        final byte[] body;

        Req(String method, List<String> seg, Map<String, String> query, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.seg = seg;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        String header(String name) {
            return headers.getOrDefault(name.toLowerCase(Locale.ROOT), "");
        }

        int num(int i) {
            return Integer.parseInt(seg.get(i));
        }

        /** Arabic or English messages, after the Accept-Language header that APIClient adds. */
        String msg(String ar, String en) {
            return header("Accept-Language").startsWith("ar") ? ar : en;
        }
    }

    /** A status, a content type and the body bytes. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, JsonElement json) {
            return new Reply(status, "application/json; charset=utf-8",
                    BackendStub.GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        }

        static Reply ok(JsonElement json) {
            return json(200, json);
        }

        static Reply error(int status, String key, String message) {
            return json(status, obj(key, message));
        }
    }

    private static final class User {
        String email, password, name, phone, country, photo;
    }

    private final JsonObject quran, texts, media, app;
    private final List<JsonObject> ayat = new ArrayList<>();
    private final int[] ayahCounts = new int[115];
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<JsonObject> results = new ArrayList<>();
    final Map<String, byte[]> photos = new HashMap<>();
    final Map<String, String> photoTypes = new HashMap<>();

    BackendApi(Path dataDir) throws IOException {
        quran = read(dataDir.resolve("quran.json"));
        texts = read(dataDir.resolve("texts.json"));
        media = read(dataDir.resolve("media.json"));
        app = read(dataDir.resolve("app.json"));
        for (JsonElement a : quran.getAsJsonArray("ayat")) ayat.add(a.getAsJsonObject());
        JsonArray counts = quran.getAsJsonArray("ayahCounts");
        for (int s = 1; s <= 114; s++) ayahCounts[s] = counts.get(s - 1).getAsInt();
        for (JsonElement r : app.getAsJsonArray("seedResults")) results.add(r.getAsJsonObject());
        addRoutes();
    }

    private static JsonObject read(Path file) throws IOException {
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    JsonObject media() {
        return media;
    }

    JsonObject[] allData() {
        return new JsonObject[] {quran, texts, media, app};
    }

    int ayahCount(int sura) {
        return sura >= 1 && sura <= 114 ? ayahCounts[sura] : 0;
    }

    // ---- routing ----

    private interface Handler {
        Reply handle(Req r) throws Exception;
    }

    private final Map<String, Handler> routes = new LinkedHashMap<>();

    private void addRoutes() {
        get("applicationVersions/version/android/*", r -> {
            JsonObject v = version();
            v.addProperty("isLast", r.num(3) >= Integer.parseInt(v.get("appVersion").getAsString()));
            return Reply.ok(v);
        });
        get("applicationVersions/last/1", r -> Reply.ok(version()));
        get("Languages", r -> Reply.ok(languages(app.getAsJsonArray("languages"))));
        get("Tarajems", r -> Reply.ok(languages(app.getAsJsonArray("tarajems"))));
        get("OfflineLists/android", r -> lang(r, code -> {
            JsonArray out = new JsonArray();
            JsonObject lists = app.getAsJsonObject("offlineLists").getAsJsonObject(code);
            if (lists != null) for (Map.Entry<String, JsonElement> e : lists.entrySet()) {
                JsonArray values = new JsonArray();
                JsonArray given = e.getValue().isJsonArray() ? e.getValue().getAsJsonArray() : arr(e.getValue());
                for (JsonElement v : given) values.add(obj("valueTranslate", v));
                out.add(obj("key", e.getKey(), "value", values));
            }
            return out;
        }));
        get("MainItems", r -> lang(r, code -> {
            JsonArray out = new JsonArray();
            for (JsonObject i : each(app, "mainItems")) {
                String name = text(i.get("name"), code);
                if (name != null) out.add(obj("iconId", i.get("iconId"),
                        "translate", obj("isActive", i.get("isActive"), "nameTranslate", name)));
            }
            return out;
        }));
        get("Sites", r -> lang(r, code -> {
            JsonArray out = new JsonArray();
            for (JsonObject t : each(media.getAsJsonObject("sites"), "types")) {
                if (text(t.get("name"), code) != null) out.add(obj("typeId", t.get("typeId"), "name", text(t.get("name"), "ar"),
                        "nameTranslate", text(t.get("name"), code), "imagePath", t.get("imagePath")));
            }
            return out;
        }));
        get("Sites/*", r -> {
            if (find(media.getAsJsonObject("sites"), "types", "typeId", r.num(1)) == null)
                return Reply.error(404, "error", r.msg("لا يوجد هذا النوع", "No such site type"));
            return lang(r, code -> {
                JsonArray out = new JsonArray();
                for (JsonObject s : each(media.getAsJsonObject("sites"), "sites")) {
                    if (s.get("typeId").getAsInt() == r.num(1) && text(s.get("name"), code) != null)
                        out.add(obj("typeId", s.get("typeId"), "name", text(s.get("name"), "ar"),
                                "nameTranslate", text(s.get("name"), code), "url", s.get("url")));
                }
                return out;
            });
        });
        // texts: tafsir, i'rab, meanings, reasons, virtues
        get("Tafsers/tafaser_text", r -> Reply.ok(texts.getAsJsonArray("mofasserin")));
        get("Tafsers/tafseraya/*/*/*/*", r -> ayahRange(r, tafsir(r.num(2)), r.num(3), r.num(4), r.num(5)));
        get("Tafsers/tafserpage/*/*", r -> page(r, tafsir(r.num(2)), r.num(3)));
        get("Tafsers/SearchTafaserBySura/*/*/*/*/*", r -> search(r, tafsir(r.num(2)), r.seg.get(3), r.num(4), r.num(5), r.num(6)));
        get("erabs/erabaya/*/*/*", r -> ayahRange(r, texts.getAsJsonObject("erab"), r.num(2), r.num(3), r.num(4)));
        get("erabs/erabpage/*", r -> page(r, texts.getAsJsonObject("erab"), r.num(2)));
        get("erabs/SearchErabBySura/*/*/*/*", r -> search(r, texts.getAsJsonObject("erab"), r.seg.get(2), r.num(3), r.num(4), r.num(5)));
        get("maanees/SearchMaaneeBySura/*/*/*/*", r -> search(r, texts.getAsJsonObject("maanee"), r.seg.get(2), r.num(3), r.num(4), r.num(5)));
        get("nzols/NzolSura/*", r -> {
            JsonElement t = texts.getAsJsonObject("nzol").get(r.seg.get(2));
            if (t == null) return Reply.error(404, "error", r.msg("لا توجد أسباب نزول لهذه السورة", "No reasons of revelation for this surah"));
            return Reply.ok(obj("suraName1", suraName(r.num(2), "ar"), "result", t));
        });
        get("nzols/without_nzol", r -> {
            JsonArray out = new JsonArray();
            for (int s = 1; s <= 114; s++) if (!texts.getAsJsonObject("nzol").has(String.valueOf(s))) out.add(s);
            return Reply.ok(out);
        });
        get("Virtues/virtueSura/*", r -> {
            JsonElement t = texts.getAsJsonObject("virtueSura").get(r.seg.get(2));
            if (t == null) return Reply.error(404, "error", r.msg("لا توجد فضائل لهذه السورة", "No virtues for this surah"));
            return Reply.ok(obj("result", t));
        });
        get("Virtues/*", r -> {
            JsonElement t = texts.getAsJsonObject("virtue").get(r.seg.get(1));
            if (t == null) return Reply.error(404, "error", r.msg("لا يوجد هذا النص", "No such text"));
            return Reply.ok(obj(r.seg.get(1), t));
        });
        // translations
        get("Tarajems/trajempage/*/*", r -> {
            String code = tarajemCode(r.num(2));
            if (code == null) return Reply.error(404, "error", r.msg("لا توجد هذه الترجمة", "No such translation"));
            return pageOf(r, r.num(3), a -> obj("id", a.get("id"), "ayaNumber", a.get("aya"),
                    "result", a.getAsJsonObject("tr").get(code), "originalText", a.get("text")));
        });
        get("Tarajems/SearchTarajem/*/*/*/*/*/*/*/*", r -> tarajemSearch(r, false));
        get("Tarajems/arSearchTarajem/*/*/*/*/*/*/*/*", r -> tarajemSearch(r, true));
        // stories
        get("QuranStories/counts", r -> Reply.ok(obj("storiesCount", media.getAsJsonArray("stories").size())));
        get("QuranStories", r -> lang(r, code -> {
            JsonArray out = new JsonArray();
            for (JsonObject s : each(media, "stories")) {
                if (text(s.get("title"), code) != null)
                    out.add(obj("id", s.get("id"), "title", text(s.get("title"), code), "imagePath", s.get("imagePath")));
            }
            return out;
        }));
        get("QuranStories/*", r -> {
            JsonObject s = find(media, "stories", "id", r.num(1));
            if (s == null) return Reply.error(404, "error", r.msg("لا توجد هذه القصة", "No such story"));
            return lang(r, code -> {
                JsonArray pages = new JsonArray();
                for (JsonElement e : s.getAsJsonArray("pages")) {
                    JsonObject p = e.getAsJsonObject();
                    String image = p.get("imagePath").getAsString(), audio = p.get("audioPath").getAsString();
                    pages.add(obj("id", p.get("id"), "pageNumber", p.get("pageNumber"), "text", text(p.get("text"), code),
                            "imageName", baseName(image), "imagePath", image, "audioName", baseName(audio),
                            "audioPath", audio, "audioUrl", dirName(audio), "quranStoryId", s.get("id")));
                }
                return obj("id", s.get("id"), "title", text(s.get("title"), code), "imagePath", s.get("imagePath"), "pages", pages);
            });
        });
        get("StoryQuestions/questions/*", r -> {
            JsonArray q = app.getAsJsonObject("storyQuestions").getAsJsonArray(r.seg.get(2));
            if (q == null) return Reply.error(404, "error", r.msg("لا توجد أسئلة لهذه القصة", "No questions for this story"));
            return Reply.ok(questions(q, "ar", r.num(2)));
        });
        // clips
        get("Sheikhs/counts", r -> Reply.ok(obj("sheikhCount", media.getAsJsonArray("sheikhs").size())));
        get("Sheikhs/SheikhsOfClips", r -> sheikhs(r, "sheikhs", "audios", "videos"));
        get("KidsSheikhs/kidsSheikhsOfClips", r -> sheikhs(r, "kidsSheikhs", "kidsAudios", "kidsVideos"));
        get("Audios/*", r -> clips(r, "sheikhs", "audios", false));
        get("Videos/*", r -> clips(r, "sheikhs", "videos", false));
        get("KidsAudios/*", r -> clips(r, "kidsSheikhs", "kidsAudios", true));
        get("KidsVideos/*", r -> clips(r, "kidsSheikhs", "kidsVideos", true));
        // recitations
        get("QuranRecitations", r -> recitations(r, 0));
        get("QuranRecitations/*", r -> recitations(r, r.num(1)));
        get("Extra/Quran/RecitationBySura.json", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject m : each(media, "suraReciters")) {
                JsonObject o = m.deepCopy();
                o.addProperty("count", String.valueOf(m.get("suras").getAsString().split(",").length));
                out.add(o);
            }
            return Reply.ok(obj("reciters", out));
        });
        // azkar
        get("Azkars/categories", r -> lang(r, code -> {
            JsonArray out = new JsonArray();
            for (JsonObject c : each(media, "azkarCategories")) {
                if (text(c.get("title"), code) != null)
                    out.add(obj("id", c.get("id"), "title", text(c.get("title"), code), "index", c.get("index")));
            }
            return out;
        }));
        get("Azkars/*", r -> {
            JsonObject cat = find(media, "azkarCategories", "id", r.num(1));
            if (cat == null) return Reply.error(404, "error", r.msg("لا يوجد هذا التصنيف", "No such category"));
            return lang(r, code -> azkar(cat, code, r.query.get("languageId")));
        });
        // competitions and users
        post("token", this::login);
        post("token/registration", this::register);
        post("token/upload_profile_photo", this::upload);
        get("Competitions", r -> {
            String email = authorised(r);
            if (email == null) return Reply.error(401, "error", r.msg("يجب تسجيل الدخول", "Please log in"));
            return lang(r, code -> {
                JsonArray out = new JsonArray();
                for (JsonObject c : each(app, "competitions")) {
                    if (text(c.get("title"), code) != null)
                        out.add(obj("id", c.get("id"), "title", text(c.get("title"), code), "isActive", c.get("isActive"),
                                "isAnswered", result(c.get("id").getAsInt(), email) != null ? 1 : 0));
                }
                return out;
            });
        });
        get("CompetitionQuestions/questions/*", r -> {
            JsonObject c = find(app, "competitions", "id", r.num(2));
            if (c == null) return Reply.error(404, "error", r.msg("لا توجد هذه المسابقة", "No such competition"));
            return lang(r, code -> questions(c.getAsJsonArray("questions"), code, 0));
        });
        get("Competitions/setresult/*/*", this::setResult);
        get("setWiners/*", this::winners);
    }

    private void get(String path, Handler h) {
        routes.put("GET " + path, h);
    }

    private void post(String path, Handler h) {
        routes.put("POST " + path, h);
    }

    /** Finds the route whose pattern matches the path segment by segment ("*" is one segment). */
    Reply call(Req r) throws Exception {
        boolean pathKnown = false;
        for (Map.Entry<String, Handler> e : routes.entrySet()) {
            String[] key = e.getKey().split(" ", 2);
            String[] pattern = key[1].split("/");
            if (pattern.length != r.seg.size()) continue;
            boolean match = true;
            for (int i = 0; i < pattern.length && match; i++)
                match = pattern[i].equals("*") || pattern[i].equals(r.seg.get(i));
            if (!match) continue;
            pathKnown = true;
            if (!key[0].equals(r.method) && !(key[0].equals("GET") && r.method.equals("HEAD"))) continue;
            try {
                return e.getValue().handle(r);
            } catch (NumberFormatException ex) {
                return Reply.error(400, "error", r.msg("رقم غير صحيح", "Not a number: " + ex.getMessage()));
            }
        }
        return pathKnown ? Reply.error(405, "error", "Method not allowed")
                : Reply.error(404, "error", r.msg("غير موجود", "Not found"));
    }

    // ---- languages ----

    private static JsonArray languages(JsonArray list) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list) {
            JsonObject l = e.getAsJsonObject();
            out.add(obj("id", l.get("id"), "title", l.get("title"), "flagImage", l.get("flagImage")));
        }
        return out;
    }

    /** The language code for languageId: Arabic for -1 or none, else one of Languages. */
    private String langCode(String languageId) {
        int id = languageId == null || languageId.isEmpty() ? -1 : Integer.parseInt(languageId);
        if (id == -1) return "ar";
        JsonObject l = find(app, "languages", "id", id);
        return l == null ? null : l.get("code").getAsString();
    }

    private Reply lang(Req r, Function<String, JsonElement> answer) {
        String code = langCode(r.query.get("languageId"));
        if (code == null) return Reply.error(404, "error", r.msg("لغة غير معروفة", "Unknown language"));
        return Reply.ok(answer.apply(code));
    }

    private String tarajemCode(int id) {
        JsonObject t = find(app, "tarajems", "id", id);
        return t == null ? null : t.get("code").getAsString();
    }

    /** A {"ar": …, "en": …} value in one language, or null when it has none. */
    private static String text(JsonElement multi, String code) {
        JsonElement v = multi.isJsonObject() ? multi.getAsJsonObject().get(code) : multi;
        return v == null ? null : v.getAsString();
    }

    private String suraName(int sura, String code) {
        JsonObject s = quran.getAsJsonObject("suras").getAsJsonObject(String.valueOf(sura));
        return s == null ? String.valueOf(sura) : text(s, code);
    }

    // ---- texts ----

    private JsonObject tafsir(int id) {
        return texts.getAsJsonObject("tafsir").getAsJsonObject(String.valueOf(id));
    }

    private JsonObject tafserRow(JsonObject a, JsonObject source) {
        return obj("id", a.get("id"), "arSuraName", suraName(a.get("sura").getAsInt(), "ar"),
                "originalText", a.get("text"), "arTextTashkel", a.get("text"),
                "result", source.get(a.get("sura").getAsInt() + ":" + a.get("aya").getAsInt()),
                "ayaNumber", a.get("aya"), "suraNumber", a.get("sura"));
    }

    private Reply ayahRange(Req r, JsonObject source, int sura, int from, int to) {
        if (source == null) return Reply.error(404, "error", r.msg("لا يوجد هذا التفسير", "No such tafsir"));
        JsonArray out = new JsonArray();
        for (JsonObject a : ayat) {
            int aya = a.get("aya").getAsInt();
            if (a.get("sura").getAsInt() == sura && aya >= from && aya <= to) out.add(tafserRow(a, source));
        }
        if (out.size() == 0) return Reply.error(404, "error", r.msg("لا يوجد نص لهذه الآيات", "No text for these ayat"));
        return Reply.ok(obj("tafaser", out));
    }

    private Reply page(Req r, JsonObject source, int page) {
        if (source == null) return Reply.error(404, "error", r.msg("لا يوجد هذا التفسير", "No such tafsir"));
        return pageOf(r, page, a -> tafserRow(a, source));
    }

    /** The ayat of a mushaf page grouped by sura, as firstSura, secondSura and thirdSura. */
    private Reply pageOf(Req r, int page, Function<JsonObject, JsonObject> row) {
        Map<Integer, JsonArray> bySura = new LinkedHashMap<>();
        for (JsonObject a : ayat) {
            if (a.get("page").getAsInt() == page)
                bySura.computeIfAbsent(a.get("sura").getAsInt(), k -> new JsonArray()).add(row.apply(a));
        }
        if (bySura.isEmpty()) return Reply.error(404, "error", r.msg("لا يوجد نص لهذه الصفحة", "No text for this page"));
        JsonObject out = new JsonObject();
        String[] keys = {"firstSura", "secondSura", "thirdSura"};
        List<Integer> suras = new ArrayList<>(bySura.keySet());
        for (int i = 0; i < keys.length; i++)
            out.add(keys[i], i < suras.size() ? obj("suraNumber", suras.get(i), "ayat", bySura.get(suras.get(i))) : new JsonObject());
        return Reply.ok(out);
    }

    /** Rows of one sura (0: all) whose ayah holds the text ("0" or empty: any), page by page from 1. */
    private Reply search(Req r, JsonObject source, String text, int sura, int pageCount, int pageNumber) {
        if (source == null) return Reply.error(404, "error", r.msg("لا يوجد هذا التفسير", "No such tafsir"));
        if (pageCount < 1) return Reply.error(400, "error", "page_count must be 1 or more");
        String q = text.isEmpty() || text.equals("0") ? null : text;
        List<JsonElement> found = new ArrayList<>();
        for (JsonObject a : ayat) {
            if ((sura == 0 || a.get("sura").getAsInt() == sura) && (q == null || holds(a.get("text").getAsString(), q)))
                found.add(tafserRow(a, source));
        }
        return Reply.ok(paged(found, pageCount, pageNumber));
    }

    private Reply tarajemSearch(Req r, boolean arabic) {
        String code = tarajemCode(r.num(2));
        if (code == null) return Reply.error(404, "error", r.msg("لا توجد هذه الترجمة", "No such translation"));
        int juz = r.num(4), hizb = r.num(5), sura = r.num(6), safha = r.num(7), count = r.num(8), pageNumber = r.num(9);
        if (count < 1) return Reply.error(400, "error", "items_count_in_one_page must be 1 or more");
        String q = r.seg.get(3).toLowerCase(Locale.ROOT);
        List<JsonElement> found = new ArrayList<>();
        for (JsonObject a : ayat) {
            String tr = a.getAsJsonObject("tr").get(code).getAsString();
            boolean hit = arabic ? holds(a.get("text").getAsString(), q) : tr.toLowerCase(Locale.ROOT).contains(q);
            if (hit && (juz == 0 || a.get("juz").getAsInt() == juz) && (hizb == 0 || a.get("hizb").getAsInt() == hizb)
                    && (sura == 0 || a.get("sura").getAsInt() == sura) && (safha == 0 || a.get("page").getAsInt() == safha))
                found.add(obj("id", a.get("id"), "suraNumber", a.get("sura"), "ayaNumber", a.get("aya"), "page", a.get("page"),
                        "juza", a.get("juz"), "hizb", a.get("hizb"), "translatedText", tr,
                        "arSuraName", suraName(a.get("sura").getAsInt(), "ar"),
                        "enSuraName", suraName(a.get("sura").getAsInt(), "en"), "arText", a.get("text"), "arTextTashkel", a.get("text")));
        }
        return Reply.ok(paged(found, count, pageNumber));
    }

    /** Page pageNumber (from 1; 0 or past the end is empty) with itemsCount and pagesCount. */
    private static JsonObject paged(List<JsonElement> found, int pageCount, int pageNumber) {
        JsonArray page = new JsonArray();
        for (int i = (pageNumber - 1) * pageCount; pageNumber >= 1 && i < Math.min(found.size(), pageNumber * pageCount); i++)
            page.add(found.get(i));
        return obj("searchResults", page, "itemsCount", found.size(), "pagesCount", (found.size() + pageCount - 1) / pageCount);
    }

    private static final Pattern MARKS = Pattern.compile("[\\u0610-\\u061A\\u0640\\u064B-\\u065F\\u0670\\u06D6-\\u06ED]");

    /** Arabic without diacritics and Quranic marks, alef forms as plain alef: what a user types. */
    static String plain(String s) {
        return MARKS.matcher(s).replaceAll("").replaceAll("[\\u0671\\u0622\\u0623\\u0625]", "\u0627").trim();
    }

    /** Whether the ayah holds the typed text, its dagger alef read as written (الصراط) or not (الرحمن). */
    static boolean holds(String ayah, String typed) {
        String q = plain(typed);
        return plain(ayah).contains(q) || plain(ayah.replace('\u0670', '\u0627')).contains(q);
    }

    // ---- clips, recitations, azkar ----

    private Reply sheikhs(Req r, String sheikhs, String audios, String videos) {
        return lang(r, code -> {
            JsonArray out = new JsonArray();
            for (JsonObject s : each(media, sheikhs)) {
                if (text(s.get("name"), code) == null) continue;
                int id = s.get("id").getAsInt();
                out.add(obj("id", id, "name", text(s.get("name"), "ar"), "nameTranslate", text(s.get("name"), code),
                        "imagePath", s.get("imagePath"), "audioCount", countOf(audios, id), "videoCount", countOf(videos, id)));
            }
            return out;
        });
    }

    private int countOf(String list, int sheikhId) {
        int n = 0;
        for (JsonObject c : each(media, list)) if (c.get("sheikhId").getAsInt() == sheikhId) n++;
        return n;
    }

    private Reply clips(Req r, String sheikhs, String list, boolean kids) {
        JsonObject s = find(media, sheikhs, "id", r.num(1));
        if (s == null) return Reply.error(404, "error", r.msg("لا يوجد هذا الشيخ", "No such sheikh"));
        JsonArray out = new JsonArray();
        for (JsonObject c : each(media, list)) {
            if (c.get("sheikhId").getAsInt() != s.get("id").getAsInt()) continue;
            JsonObject o = obj("id", c.get("id"), "title", c.get("title"), "description", c.get("description"));
            String pre = kids ? "kidsSheikh" : "sheikh";
            o.add(pre + "Id", s.get("id"));
            o.addProperty(pre + "Name", text(s.get("name"), "ar"));
            o.add(pre + "ImagePath", s.get("imagePath"));
            if (c.has("audioPath")) o.add(kids ? "kidsAudioPath" : "audioPath", c.get("audioPath"));
            for (String k : new String[] {"videoPath", "fromAya", "toAya"}) if (c.has(k)) o.add(k, c.get(k));
            out.add(o);
        }
        return Reply.ok(out);
    }

    private Reply recitations(Req r, int category) {
        return lang(r, code -> {
            JsonArray out = new JsonArray();
            for (JsonObject c : each(media, "recitations")) {
                if (category != 0 && c.get("categoryId").getAsInt() != category) continue;
                if (text(c.get("sheikhName"), code) == null) continue;
                JsonObject o = obj("sheikhId", c.get("sheikhId"), "categoryId", c.get("categoryId"), "rewaiaId", c.get("rewaiaId"),
                        "quranRecitationPath", c.get("quranRecitationPath"), "sheikhImagePath", c.get("sheikhImagePath"));
                for (String k : new String[] {"sheikhName", "category", "rewaia"}) {
                    o.addProperty(k, text(c.get(k), "ar"));
                    o.addProperty(k + "Translate", text(c.get(k), code));
                }
                out.add(o);
            }
            return out;
        });
    }

    /** Each zikr is a sura of the sample text: its ayat, the sura name, and the app language's translation. */
    private JsonArray azkar(JsonObject cat, String code, String languageId) {
        JsonArray out = new JsonArray();
        JsonObject language = code.equals("ar") ? null : find(app, "languages", "id", Integer.parseInt(languageId));
        for (JsonObject z : each(media, "azkar")) {
            if (z.get("categoryId").getAsInt() != cat.get("id").getAsInt()) continue;
            int sura = z.get("sura").getAsInt();
            StringBuilder ar = new StringBuilder(), tr = new StringBuilder();
            int last = 0;
            for (JsonObject a : ayat) {
                if (a.get("sura").getAsInt() != sura) continue;
                last = a.get("aya").getAsInt();
                ar.append(ar.length() > 0 ? " " : "").append(a.get("text").getAsString()).append(" (").append(arabicDigits(last)).append(")");
                if (language != null)
                    tr.append(tr.length() > 0 ? " " : "").append(a.getAsJsonObject("tr").get(code).getAsString()).append(" (").append(last).append(")");
            }
            JsonArray languages = new JsonArray();
            if (language != null) languages.add(obj("languageId", language.get("id"), "languageName", language.get("title"),
                    "languageFlagPath", language.get("flagImage"), "translation", tr.toString()));
            String sound = z.get("sound").getAsString();
            out.add(obj("id", z.get("id"), "title", ar.toString(), "details", suraName(sura, code) + " (" + sura + ":1-" + last + ")",
                    "count", z.get("count"), "azkarCategoryId", cat.get("id"), "azkarCategoryName", text(cat.get("title"), code),
                    "soundPath", sound, "soundName", baseName(sound), "soundUrl", dirName(sound), "languages", languages));
        }
        return out;
    }

    // ---- questions ----

    private static JsonArray questions(JsonArray list, String code, int storyId) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list) {
            JsonObject q = e.getAsJsonObject();
            JsonArray choices = new JsonArray();
            for (JsonElement c : q.getAsJsonArray("choices"))
                choices.add(obj("choiseId", c.getAsJsonObject().get("id"), "storyQuestionId", q.get("id"),
                        "title", text(c.getAsJsonObject().get("title"), code), "answer", c.getAsJsonObject().get("answer")));
            out.add(obj("id", q.get("id"), "question", text(q.get("question"), code), "quranStoryId", storyId,
                    "questionChoises", choices));
        }
        return out;
    }

    // ---- users, competitions ----

    private static String field(JsonObject body, String key) {
        JsonElement v = body.get(key);
        return v == null || v.isJsonNull() ? "" : v.getAsString().trim();
    }

    private static JsonObject body(Req r) {
        JsonElement b = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8));
        return b.isJsonObject() ? b.getAsJsonObject() : new JsonObject();
    }

    private JsonObject loggedUser(User u) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.email);
        return obj("token", token, "email", u.email, "name", u.name, "country", u.country, "phone", u.phone, "photo", u.photo);
    }

    private synchronized Reply login(Req r) {
        JsonObject b = body(r);
        User u = users.get(field(b, "email").toLowerCase(Locale.ROOT));
        if (u == null || !u.password.equals(field(b, "password")))
            return Reply.error(400, "error", r.msg("البريد الإلكتروني أو كلمة المرور غير صحيحة", "Wrong email or password"));
        return Reply.ok(loggedUser(u));
    }

    private synchronized Reply register(Req r) {
        JsonObject b = body(r);
        User u = new User();
        u.email = field(b, "email");
        u.password = field(b, "password");
        if (u.email.isEmpty() || u.password.isEmpty())
            return Reply.error(400, "error", r.msg("البريد الإلكتروني وكلمة المرور مطلوبان", "Email and password are required"));
        if (users.containsKey(u.email.toLowerCase(Locale.ROOT)))
            return Reply.error(400, "error", r.msg("هذا البريد الإلكتروني مسجل من قبل", "This email is already registered"));
        u.name = field(b, "Name");
        u.phone = field(b, "phone");
        u.country = field(b, "country");
        u.photo = field(b, "photo");
        users.put(u.email.toLowerCase(Locale.ROOT), u);
        return Reply.ok(loggedUser(u));
    }

    /** Keeps the multipart part "file" and answers its stored name. */
    private synchronized Reply upload(Req r) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(r.header("Content-Type"));
        if (!boundary.find()) return Reply.error(400, "error", "multipart/form-data expected");
        String all = new String(r.body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary.group(1);
        for (String part : all.split(Pattern.quote(delimiter))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            if (!head.matches("(?is).*name=\"file\".*")) continue;
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            Matcher type = Pattern.compile("(?i)Content-Type:\\s*(\\S+)").matcher(head);
            String fileName = file.find() ? file.group(1) : "";
            String ext = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')).toLowerCase(Locale.ROOT) : ".png";
            String name = UUID.randomUUID().toString().replace("-", "") + ext;
            String data = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            photos.put(name, data.getBytes(StandardCharsets.ISO_8859_1));
            photoTypes.put(name, type.find() ? type.group(1) : "application/octet-stream");
            return Reply.ok(obj("photoName", name));
        }
        return Reply.error(400, "error", r.msg("لا توجد صورة", "No file part"));
    }

    /** The email of a valid "Bearer <token>" that belongs to the email header, else null. */
    private synchronized String authorised(Req r) {
        String auth = r.header("Authorization");
        String email = auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        return email != null && email.equalsIgnoreCase(r.header("email")) ? email : null;
    }

    private synchronized JsonObject result(int competition, String email) {
        for (JsonObject x : results)
            if (x.get("competitionId").getAsInt() == competition && x.get("email").getAsString().equalsIgnoreCase(email)) return x;
        return null;
    }

    private synchronized Reply setResult(Req r) {
        String email = authorised(r);
        if (email == null) return Reply.error(401, "result", r.msg("يجب تسجيل الدخول", "Please log in"));
        JsonObject c = find(app, "competitions", "id", r.num(2));
        int grade = r.num(3);
        if (c == null) return Reply.error(404, "result", r.msg("لا توجد هذه المسابقة", "No such competition"));
        if (!c.get("isActive").getAsBoolean()) return Reply.error(400, "result", r.msg("انتهت هذه المسابقة", "This competition has ended"));
        if (result(r.num(2), email) != null) return Reply.error(400, "result", r.msg("أجبت عن هذه المسابقة من قبل", "You have already answered"));
        if (grade < 0 || grade > c.getAsJsonArray("questions").size())
            return Reply.error(400, "result", r.msg("درجة غير صحيحة", "Grade out of range"));
        User u = users.get(email.toLowerCase(Locale.ROOT));
        results.add(obj("competitionId", r.num(2), "email", email, "name", u.name, "country", u.country, "photo", u.photo, "grade", grade));
        return Reply.ok(obj("result", r.msg("تم حفظ النتيجة", "Result saved"), "grade", grade));
    }

    /** The best three stored results above zero, best grade first, earlier answers first on a tie. */
    private synchronized Reply winners(Req r) {
        if (find(app, "competitions", "id", r.num(1)) == null)
            return Reply.error(404, "error", r.msg("لا توجد هذه المسابقة", "No such competition"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject x : results)
            if (x.get("competitionId").getAsInt() == r.num(1) && x.get("grade").getAsInt() > 0) list.add(x);
        list.sort((a, b) -> b.get("grade").getAsInt() - a.get("grade").getAsInt());
        JsonArray out = new JsonArray();
        for (JsonObject x : list.subList(0, Math.min(3, list.size()))) {
            String photo = x.get("photo").getAsString();
            out.add(obj("name", x.get("name"), "country", x.get("country"),
                    "photo", photo.isEmpty() ? "" : "http://api.app-server.example/Extra/images/photos/" + photo));
        }
        return Reply.ok(obj("winers", out));
    }

    private JsonObject version() {
        JsonObject v = app.getAsJsonObject("version").deepCopy();
        Integer override = BackendStub.appVersion;
        if (override != null) v.addProperty("appVersion", String.valueOf(override));
        return v;
    }

    // ---- JSON helpers ----

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], el(kv[i + 1]));
        return o;
    }

    private static JsonArray arr(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    private static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(v.toString());
    }

    private static List<JsonObject> each(JsonObject parent, String key) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : parent.getAsJsonArray(key)) out.add(e.getAsJsonObject());
        return out;
    }

    private static JsonObject find(JsonObject parent, String list, String key, int id) {
        for (JsonObject o : each(parent, list)) if (o.get(key).getAsInt() == id) return o;
        return null;
    }

    private static String arabicDigits(int n) {
        StringBuilder out = new StringBuilder();
        for (char c : String.valueOf(n).toCharArray()) out.append((char) ('\u0660' + c - '0'));
        return out.toString();
    }

    static String baseName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static String dirName(String path) {
        return path.substring(0, path.lastIndexOf('/') + 1);
    }
}
