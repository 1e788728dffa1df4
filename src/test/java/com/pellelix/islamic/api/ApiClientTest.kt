/*
 * Runs the app's Retrofit API client against the BackendStub server, which is started once before
 * the class and stopped after it. Calls run synchronously through ok, json or error. Each of these
 * asserts the HTTP outcome before the test reads fields out of the returned Gson tree. Within a
 * test, later calls take their ids from earlier answers, such as a site type, a story, a sheikh or
 * a competition, so the order of steps matters. Across tests only the running server is shared.
 */
package com.pellelix.islamic.api

import com.google.gson.JsonElement
import com.pellelix.islamic.stub.BackendStub
import com.pellelix.islamic.utils.MoshufUtils
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import retrofit2.Call

/** Each APIInterface call through the app's own Retrofit client, answered by the backend stand-in. */
class ApiClientTest {
    companion object {
        /**
         * BeforeClass and AfterClass need static methods, hence the companion with JvmStatic; the
         * server must be up before any test runs a call.
         */
        @BeforeClass @JvmStatic fun start() = BackendStub.start()
        @AfterClass @JvmStatic fun stop() = BackendStub.stop()
    }

    /**
     * Built for each test instance from APIClient.getClient(), so requests go wherever the app's
     * own client points.
     */
    private val api = APIClient.getClient()
    /**
     * Executes the call on the calling thread and fails with the request URL as the message when
     * the status is not 2xx. It returns the parsed body; the !! turns an empty successful body
     * into a NullPointerException rather than a null.
     */
    private fun <T> ok(call: Call<T>): T = call.execute().also { assertTrue(call.request().url().toString(), it.isSuccessful) }.body()!!
    private fun json(call: Call<JsonElement>) = ok(call)
    /**
     * The opposite check: asserts a non-2xx status and returns the raw error body text.
     */
    private fun error(call: Call<JsonElement>) = call.execute().also { assertFalse(it.isSuccessful) }.errorBody()!!.string()

    @Test
    fun listsAndCountsFollowTheLanguage() {
        val version = json(api.getVersionFeature()).asJsonObject
        // The reported version must parse as an integer no greater than 38; a non-numeric
        // appVersion fails with NumberFormatException.
        assertTrue(version["appVersion"].asString.toInt() <= 38)
        assertTrue(version["applicationFeatures"].asJsonArray[0].asJsonObject.has("feature"))
        assertTrue(json(api.getVersion("38")).asJsonObject.has("appVersion"))
        // The first site's typeId feeds siteList, so an empty sites answer fails at sites[0]
        // before siteList is called.
        val sites = json(api.sites(-1)).asJsonArray
        val typeId = sites[0].asJsonObject["typeId"].asInt
        assertTrue(json(api.siteList(typeId, -1)).asJsonArray[0].asJsonObject.has("url"))
        // The count endpoint and the story list for -1 must agree; for example, storiesCount 5
        // needs five entries in storiesName(-1).
        assertTrue(json(api.getStoriesCount()).asJsonObject["storiesCount"].asInt == json(api.storiesName(-1)).asJsonArray.size())
        val story = json(api.storiesName(-1)).asJsonArray[0].asJsonObject["id"].asInt
        assertTrue(json(api.getStories(story, -1)).asJsonObject["pages"].asJsonArray.size() > 0)
        assertTrue(json(api.getStoryTest(story)).asJsonArray[0].asJsonObject.has("questionChoises"))
        // The first app language's id is then used as english. Offline lists are empty for -1 but
        // have entries with a key for that id, and the main-menu list for it must hold exactly 18
        // entries.
        val english = json(api.getAppLanguages()).asJsonArray[0].asJsonObject["id"].asInt
        assertTrue(json(api.getLanguages()).asJsonArray.size() > 0)
        assertTrue(json(api.offlineLists(-1)).asJsonArray.size() == 0)
        assertTrue(json(api.offlineLists(english)).asJsonArray[0].asJsonObject.has("key"))
        assertEquals(18, json(api.mainMenuOfflineLists(english)).asJsonArray.size())
        val sheikhs = json(api.sheikhClips(-1)).asJsonArray
        // Same agreement as for the stories: sheikhCount equals the size of sheikhClips(-1).
        assertEquals(sheikhs.size(), json(api.getClipsCount()).asJsonObject["sheikhCount"].asInt)
        val sheikh = sheikhs[0].asJsonObject["id"].asInt
        assertTrue(json(api.getAudioClips(sheikh)).asJsonArray[0].asJsonObject.has("audioPath"))
        // Only the array shape of the video answers is checked, because asJsonArray throws on any
        // other JSON type; they may be empty.
        json(api.getVideoClips(sheikh)).asJsonArray
        val kid = json(api.paramsClips(-1)).asJsonArray[0].asJsonObject["id"].asInt
        assertTrue(json(api.getAudioParams(kid)).asJsonArray[0].asJsonObject.has("kidsAudioPath"))
        json(api.getVideoParams(kid)).asJsonArray
        val category = json(api.azkarCat(-1)).asJsonArray[0].asJsonObject["id"].asInt
        assertTrue(json(api.getAzkar(category, -1)).asJsonArray[0].asJsonObject.has("count"))
        assertTrue(json(api.recitationByAyah(-1)).asJsonArray.size() > 0)
        assertTrue(json(api.recitationByAyahTeacher(-1)).asJsonArray.all { it.asJsonObject["categoryId"].asInt == 3 })
        assertTrue(json(api.getRecitationBySura()).asJsonObject["reciters"].asJsonArray.size() > 0)
        assertTrue(json(api.getMofserList()).asJsonArray[0].asJsonObject.has("tafserTextId"))
    }

    @Test
    fun textsBySuraAyahAndPage() {
        assertTrue(json(api.getTafaser(3, 1, 1, 7)).asJsonObject["tafaser"].asJsonArray.size() > 0)
        assertTrue(json(api.getTafserPage(3, 1)).asJsonObject.has("firstSura"))
        assertTrue(json(api.getErab(1, 1, 1)).asJsonObject["tafaser"].asJsonArray.size() > 0)
        assertTrue(json(api.getErabPage(1)).asJsonObject.has("firstSura"))
        assertTrue(json(api.getTarjem(1, 1)).asJsonObject["firstSura"].asJsonObject["ayat"].asJsonArray.size() > 0)
        // Picks the lowest sura number from 1 to 114 that getWithoutNzol does not list; an answer
        // of [1, 2] picks 3. first throws NoSuchElementException if all 114 are listed.
        assertTrue(json(api.getReasonSura(json(api.getWithoutNzol()).asJsonArray.let { skip ->
            (1..114).first { s -> skip.none { it.asInt == s } } })).asJsonObject.has("result"))
        assertTrue(json(api.getSuraVirtue(1)).asJsonObject.has("result"))
        assertTrue(json(api.getVirtue("text1")).asJsonObject.has("text1"))
        // searches filter by text and page with pagesCount
        val all = json(api.getTafserSura(3, "0", 1, 30, 1)).asJsonObject
        assertTrue(all["searchResults"].asJsonArray.size() > 1)
        val one = json(api.getTafserSura(3, "الرحمن", 1, 30, 1)).asJsonObject["searchResults"].asJsonArray
        // A real search text must narrow the results: at least one, and fewer than the query with
        // "0" returned above.
        assertTrue(one.size() in 1 until all["searchResults"].asJsonArray.size())
        // pagesCount is checked exactly, so the erab data must split into exactly two pages for
        // these request values.
        assertEquals(2, json(api.getErabSura("0", 1, 4, 1)).asJsonObject["pagesCount"].asInt)
        assertTrue(json(api.getMeanSura("0", 1, 30, 1)).asJsonObject["searchResults"].asJsonArray.size() > 0)
        assertTrue(json(api.getTarjemSearch(1, "Lord", 0, 0, 0, 0, 30, 1)).asJsonObject["searchResults"].asJsonArray.size() > 0)
        assertTrue(json(api.getTarjemSearchAr(1, "الله", 0, 0, 0, 0, 30, 1)).asJsonObject["searchResults"].asJsonArray.size() > 0)
        // A text that matches nothing gives an empty searchResults array rather than an error
        // status.
        assertEquals(0, json(api.getTarjemSearch(1, "zzzz", 0, 0, 0, 0, 30, 1)).asJsonObject["searchResults"].asJsonArray.size())
    }

    @Test
    fun accountsCompetitionsAndWinners() {
        // The map is mutable because the uploaded photo's name is added to it before signup, and
        // the same map is later sent as the login body.
        val user = hashMapOf("email" to "a@b.example", "password" to "secret", "firebaseToken" to "", "Name" to "A", "phone" to "1", "country" to "IQ")
        // Uploads three bytes as the multipart part named file; the photoName from the answer then
        // goes into the user map.
        val photo = json(api.uploadImage(MultipartBody.Part.createFormData("file", "me.png",
            RequestBody.create(MediaType.parse("image/png"), byteArrayOf(1, 2, 3))))).asJsonObject["photoName"].asString
        user["photo"] = photo
        assertEquals("a@b.example", json(api.signUp("application/json", user)).asJsonObject["email"].asString)
        // A wrong password must give a non-2xx status whose body contains error; this runs before
        // the real login with the same email.
        assertTrue(error(api.login("application/json", hashMapOf("email" to "a@b.example", "password" to "wrong"))).contains("error"))
        // The token from the login answer is sent as a Bearer header in the competition calls that
        // follow.
        val token = json(api.login("application/json", user)).asJsonObject["token"].asString
        val competition = json(api.competitions("Bearer $token", "a@b.example", -1)).asJsonArray[0].asJsonObject
        val id = competition["id"].asInt
        assertEquals(3, json(api.getCompetitionTest(id, -1)).asJsonArray.size())
        assertTrue(json(api.setCompetitionResult("Bearer $token", "a@b.example", id, 3)).asJsonObject.has("result"))
        // After setCompetitionResult, the same first competition reports isAnswered 1, so the
        // answer is kept for this user between calls.
        assertTrue(json(api.competitions("Bearer $token", "a@b.example", -1)).asJsonArray[0].asJsonObject["isAnswered"].asInt == 1)
        assertTrue(json(api.winners(id)).asJsonObject["winers"].asJsonArray[0].asJsonObject.has("name"))
    }

    @Test
    fun contentHostsServeWhatTheAppFetches() {
        // Each content URL is built from the same APIClient path constants and MoshufUtils page
        // path the app uses, with TAFSER_URL's {000} placeholder filled as 001. A changed constant
        // must still point at a path the server has.
        for (url in listOf("https://api.downloads.example/" + APIClient.ERAB_URL, "https://api.downloads.example/" + APIClient.MAANEE_URL,
                "https://api.sample-host.example/" + APIClient.TAFSER_TEXT_URL + "3.db", "https://api.content-host.example/" + APIClient.TRANSLATION_URL + "1.db",
                "https://api.downloads.example/" + APIClient.TAFSER_URL.replace("{000}", "001"),
                "http://api.recitations.example/Extra/Quran/Recitation/2107-1-1/1/001001.mp3",
                MoshufUtils.getMoshufPagePath(MoshufUtils.HAFS_IMG, 1, true)))
            // downloadFile takes a full URL, so one call can reach each host; every body must be
            // non-empty.
            assertTrue(url, ok(api.downloadFile(url))!!.bytes().isNotEmpty())
        // A missing path is executed directly rather than through ok, since ok would fail the test
        // on the 404.
        assertEquals(404, api.downloadFile("http://api.app.example/nothing/here.png").execute().code())
    }
}
