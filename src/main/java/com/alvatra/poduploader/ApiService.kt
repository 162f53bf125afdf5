/*
 * Declares the server endpoints as a Retrofit interface. Login, waybill validation and tracking
 * updates post a string map as the body, and the POD upload sends a multipart form.
 */
package com.alvatra.poduploader

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface ApiService {

    @POST("/api/login")
    suspend fun login(@Body request: Map<String, String>): LoginResponse

    @POST("/api/waybill/validate")
    suspend fun validateWaybill(@Body request: Map<String, String>): WaybillResponse

    @POST("/api/waybill/tracking")
    suspend fun updateTracking(@Body request: Map<String, String>): TrackingResponse

    /**
     * Each text part is named by its annotation. The image part carries its own name and filename
     * inside MultipartBody.Part, so it has no name here.
     */
    @Multipart
    @POST("/api/pod/upload")
    suspend fun uploadPod(
        @Part("waybillNumber") waybillNumber: RequestBody,
        @Part("latitude") latitude: RequestBody,
        @Part("longitude") longitude: RequestBody,
        @Part("courierId") courierId: RequestBody,
        @Part("timestamp") timestamp: RequestBody,
        @Part podImage: MultipartBody.Part
    ): UploadResponse
}
