/*
 * Retrofit service with one GET that fetches ad data for an app key as an unexecuted Call.
 */
package com.sm.enablespeaker.datalayers.retrofit

import com.common.module.model.AdDataResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface ApiInterface {

    @GET("/app/getAds")
    fun getServerAdsUsingAppKey(
        @Query("appKey") appKey:String,
    ): Call<AdDataResponse>

}
