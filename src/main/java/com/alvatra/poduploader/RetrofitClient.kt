package com.alvatra.poduploader

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * Built on each call, so a newly saved Server URL applies to the next request.
     */
    fun getService(context: Context): ApiService {
        val endpoint = mutableStateOf("")
        loadApiEndpoint(context, endpoint)
        return Retrofit.Builder().baseUrl(endpoint.value).addConverterFactory(GsonConverterFactory.create())
            .build().create(ApiService::class.java)
    }
}
