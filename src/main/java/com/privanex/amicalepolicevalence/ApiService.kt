package com.privanex.amicalepolicevalence

import okhttp3.ResponseBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {
    // Connexion au compte : les identifiants partent dans le corps de la requête, pas dans l'URL
    @FormUrlEncoded
    @POST("?actAPI=connect")
    suspend fun login(
        @Field("login") login: String,
        @Field("password") password: String
    ): List<LoginResponse>

    // Récupération de la liste des actualités
    @GET("?actAPI=partNews")
    suspend fun getNews(
        @Query("page") page: Int,
        @Query("lenght") limit: Int,
        @Query("json") jsonFlag: Boolean = true
    ): List<NewsItem>

    // Récupération du détail d'une actualité spécifique
    @GET("?actAPI=getNews")
    suspend fun getNewsDetail(
        @Query("id") newsId: Int
    ): NewsDetail

    // Récupération des informations de la carte d'un utilisateur spécifique
    @GET("/../qrCode/carte-adherent.php")
    suspend fun getMemberCard(
        @Query("actAPI") action: String = "memberCardFromApp",
        @Query("id") memberId: Int
    ): MemberCardResponse

    // Récupération de la liste des partenaires
    @GET("?actAPI=getAllPartnersJ")
    suspend fun getAllPartners(): List<PartnerItem>

    // Récupération de la dernière version de l'app disponible
    @GET("./")
    suspend fun getLastAppVersion(
        @Query("actAPI") action: String = "getLastAppVersion"
    ): List<AppVersion>

    // Demande d'envoi d'email de récupération de mot de passe perdu
    @GET("?actAPI=lostPassword")
    suspend fun lostPassword(
        @Query("email") email: String
    ): List<ApiResponse>

    // Envoi d'un signalement de bug
    @GET("mail.php")
    suspend fun sendBug(
        @Query("userDisplay") userDisplay: String,
        @Query("email") email: String,
        @Query("reportBug") description: String,
        @Query("salt") salt: String = "YOUR_SALT"
    ): ResponseBody
}
