package com.pellelix.islamic.api

import com.google.gson.JsonElement
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface APIInterface {
    // This method calls the appversions endpoint to check the given version
    @GET("applicationVersions/version/android/{version_number}")
    fun getVersion(@Path("version_number") version: String): Call<JsonElement>

    @GET("applicationVersions/last/1")
    fun getVersionFeature(): Call<JsonElement>

    // This method calls the Sites endpoint to fetch all categories
    @GET("Sites")
    fun sites(@Query("languageId") languageId: Int? = -1): Call<JsonElement>

    // This method calls the Sites endpoint to fetch islamic sites by category id
    @GET("Sites/{site_type_id}")
    fun siteList(
        @Path("site_type_id") typeId: Int,
        @Query("languageId") languageId: Int? = -1
    ): Call<JsonElement>

    // This method calls the maanee endpoint to search the meanings by Sura number
    @GET("maanees/SearchMaaneeBySura/{text}/{sura_number}/{page_count}/{page_number}")
    fun getMeanSura(
        @Path("text") text: String,
        @Path("sura_number") sura: Int,
        @Path("page_count") itemsCountInOnePage: Int,
        @Path("page_number") pageNumber: Int
    ): Call<JsonElement>

    // This method calls the nzolsura endpoint to fetch the reasons of Sura's exposure
    @GET("nzols/NzolSura/{sura_number}")
    fun getReasonSura(@Path("sura_number") sura: Int): Call<JsonElement>

    // This method calls the nzolsura endpoint to fetch the absent reasons of Sura's exposure
    @GET("nzols/without_nzol")
    fun getWithoutNzol(): Call<JsonElement>

    // This method calls the Virtue endpoint to fetch the virtue by Sura number
    @GET("Virtues/virtueSura/{sura_Number}")
    fun getSuraVirtue(@Path("sura_Number") suraNum: Int): Call<JsonElement>

    // This method calls the Virtue endpoint to search the virtue by text
    @GET("Virtues/{text}")
    fun getVirtue(@Path("text") text: String): Call<JsonElement>

    @GET("QuranStories/counts")
    fun getStoriesCount(): Call<JsonElement>

    // This method calls the QuranStories endpoint to fetch all stories' names with languages
    @GET("QuranStories")
    fun storiesName(@Query("languageId") languageId: Int? = -1): Call<JsonElement>

    // This method calls the QuranStories endpoint to fetch the selected story data with languages
    @GET("QuranStories/{story_id}")
    fun getStories(
        @Path("story_id") story_id: Int,
        @Query("languageId") languageId: Int? = -1
    ): Call<JsonElement>

    // This method calls the application languages endpoints to fetch different languages
    @GET("Languages")
    fun getAppLanguages(): Call<JsonElement>

    // This method calls the translation endpoint to fetch the different languages of that translation
    @GET("Tarajems")
    fun getLanguages(): Call<JsonElement>

    // This method calls the translation endpoint to fetch a selected translation
    @GET("Tarajems/trajempage/{Tarajem_Id}/{safha_number}")
    fun getTarjem(
        @Path("Tarajem_Id") tarajemId: Int,
        @Path("safha_number") safhaNumber: Int
    ): Call<JsonElement>

    // This method calls the translation endpoint to fetch a searched translation
    @GET("Tarajems/SearchTarajem/{tarajem_Id}/{search_text}/{juza_number}/{hizb_number}/{sura_number}/{safha_number}/{items_count_in_one_page}/{page_number}")
    fun getTarjemSearch(
        @Path("tarajem_Id") tarajemId: Int,
        @Path("search_text") searchText: String,
        @Path("juza_number") juzaNumber: Int,
        @Path("hizb_number") hizbNumber: Int,
        @Path("sura_number") suraNumber: Int,
        @Path("safha_number") safhaNumber: Int,
        @Path("items_count_in_one_page") itemsCountInOnePage: Int,
        @Path("page_number") pageNumber: Int
    ): Call<JsonElement>

    // This method calls the translation endpoint to fetch a searched translation with arabic text
    @GET("Tarajems/arSearchTarajem/{tarajem_Id}/{search_text}/{juza_number}/{hizb_number}/{sura_number}/{safha_number}/{items_count_in_one_page}/{page_number}")
    fun getTarjemSearchAr(
        @Path("tarajem_Id") tarajemId: Int,
        @Path("search_text") searchText: String,
        @Path("juza_number") juzaNumber: Int,
        @Path("hizb_number") hizbNumber: Int,
        @Path("sura_number") suraNumber: Int,
        @Path("safha_number") safhaNumber: Int,
        @Path("items_count_in_one_page") itemsCountInOnePage: Int,
        @Path("page_number") pageNumber: Int
    ): Call<JsonElement>

    // This method calls the other endpoint to fetch erab by Sura number and ayah range
    @GET("erabs/erabaya/{sura_number}/{aya_from}/{aya_end}")
    fun getErab(
        @Path("sura_number") sura: Int,
        @Path("aya_from") start: Int,
        @Path("aya_end") end: Int
    ): Call<JsonElement>

    // This method calls the other endpoint to fetch erab by page number
    @GET("erabs/erabpage/{page_number}")
    fun getErabPage(@Path("page_number") safhaNumber: Int): Call<JsonElement>

    // This method calls the other endpoint to search erab by text within a Sura, page by page
    @GET("erabs/SearchErabBySura/{text}/{sura_number}/{page_count}/{page_number}")
    fun getErabSura(
        @Path("text") text: String,
        @Path("sura_number") sura: Int,
        @Path("page_count") itemsCountInOnePage: Int,
        @Path("page_number") pageNumber: Int
    ): Call<JsonElement>

    // This method calls the other endpoint to fetch the Tafser list
    @GET("Tafsers/tafaser_text")
    fun getMofserList(): Call<JsonElement>

    // This method calls the other endpoint to fetch the selected Tafser
    @GET("Tafsers/tafseraya/{tafser_Id}/{Sura_number}/{start}/{end}")
    fun getTafaser(
        @Path("tafser_Id") tafserId: Int,
        @Path("Sura_number") sura: Int,
        @Path("start") start: Int,
        @Path("end") end: Int
    ): Call<JsonElement>

    // This method calls the other endpoint to search the Tafser
    @GET("Tafsers/SearchTafaserBySura/{tafaser_id}/{text}/{sura_number}/{page_count}/{page_number}")
    fun getTafserSura(
        @Path("tafaser_id") tafserId: Int,
        @Path("text") text: String,
        @Path("sura_number") sura: Int,
        @Path("page_count") itemsCountInOnePage: Int,
        @Path("page_number") pageNumber: Int
    ): Call<JsonElement>

    // This method calls the other endpoint to fetch the Tafser by page number
    @GET("Tafsers/tafserpage/{tafser_Id}/{safha_number}")
    fun getTafserPage(
        @Path("tafser_Id") tafserId: Int,
        @Path("safha_number") safhaNumber: Int
    ): Call<JsonElement>

    // This method calls the other endpoint to fetch the Sheikh clips count
    @GET("Sheikhs/counts")
    fun getClipsCount(): Call<JsonElement>

    // This method calls the other endpoint to fetch the Sheikhs list
    @GET("Sheikhs/SheikhsOfClips")
    fun sheikhClips(@Query("languageId") languageId: Int? = -1): Call<JsonElement>

    // This method calls the other endpoint to fetch the offline lists
    @GET("OfflineLists/android")
    fun offlineLists(@Query("languageId") languageId: Int? = -1): Call<JsonElement>

    // This method calls the other endpoint to fetch the main menu list
    @GET("MainItems")
    fun mainMenuOfflineLists(@Query("languageId") languageId: Int? = -1): Call<JsonElement>

    // This method calls the other endpoint to fetch the audio clips by Sheikh id
    @GET("Audios/{shiekh_id}")
    fun getAudioClips(@Path("shiekh_id") shiekh_id: Int): Call<JsonElement>

    // This method calls the other endpoint to fetch the video clips by Sheikh id
    @GET("Videos/{shiekh_id}")
    fun getVideoClips(@Path("shiekh_id") shiekh_id: Int): Call<JsonElement>

    // This method calls the other endpoint to fetch the kids audio clips by Sheikh id
    @GET("KidsAudios/{shiekh_id}")
    fun getAudioParams(@Path("shiekh_id") shiekh_id: Int): Call<JsonElement>

    // This method calls the other endpoint to fetch the kids video clips by Sheikh id
    @GET("KidsVideos/{shiekh_id}")
    fun getVideoParams(@Path("shiekh_id") shiekh_id: Int): Call<JsonElement>

    @GET("Azkars/categories")
    fun azkarCat(@Query("languageId") languageId: Int? = -1): Call<JsonElement>

    // This method calls the other endpoint to fetch the azkar
    @GET("Azkars/{azkarCategoryId}")
    fun getAzkar(@Path("azkarCategoryId") azkarId: Int, @Query("languageId") languageId: Int? = -1): Call<JsonElement>

    // This method downloads a file from the given url
    @Streaming
    @GET
    fun downloadFile(@Url url: String?): Call<ResponseBody?>

    // This method calls the other endpoint to fetch the kids Sheikhs list of clips
    @GET("KidsSheikhs/kidsSheikhsOfClips")
    fun paramsClips(@Query("languageId") languageId: Int? = -1): Call<JsonElement>

    // This method calls the other endpoint to fetch the questions of a story
    @GET("StoryQuestions/questions/{story_id}")
    fun getStoryTest(@Path("story_id") story_id: Int): Call<JsonElement>

    // This method calls post request with hashmap to log in the user
    @POST("token")
    fun login(
        @Header("Content-Type") content_type: String, @Body user: HashMap<String, String>
    ): Call<JsonElement>

    // This method calls post request with hashmap to register new user for first time
    @POST("token/registration")
    fun signUp(
        @Header("Content-Type") content_type: String, @Body user: HashMap<String, String>
    ): Call<JsonElement>

    // This method calls the other endpoint to fetch the recitations by ayah
    @GET("QuranRecitations")
    fun recitationByAyah(@Query("languageId") languageId: Int? = -1): Call<JsonElement>

    @GET("QuranRecitations/3")
    fun recitationByAyahTeacher(@Query("languageId") languageId: Int? = -1): Call<JsonElement>

    // This method calls the other endpoint to fetch the recitations by Sura
    @GET("Extra/Quran/RecitationBySura.json")
    fun getRecitationBySura(): Call<JsonElement>

    // This method calls the API to upload a profile photo as a multipart file
    @Multipart
    @POST("token/upload_profile_photo")
    fun uploadImage(@Part file: MultipartBody.Part): Call<JsonElement>

    @GET("Competitions")
    fun competitions(
        @Header("Authorization") auth: String,
        @Header("email") email: String,
        @Query("languageId") languageId: Int? = -1
    ): Call<JsonElement>

    @GET("CompetitionQuestions/questions/{story_id}")
    fun getCompetitionTest(
        @Path("story_id") story_id: Int,
        @Query("languageId") languageId: Int? = -1
    ): Call<JsonElement>

    @GET("Competitions/setresult/{competitionid}/{grade}")
    fun setCompetitionResult(
        @Header("Authorization") auth: String,
        @Header("email") email: String,
        @Path("competitionid") competition_id: Int,
        @Path("grade") grade: Int
    ): Call<JsonElement>

    @GET("setWiners/{competitionId}")
    fun winners(@Path("competitionId") comId: Int?): Call<JsonElement>

}
