/*
 * Declares three suspending Retrofit GET calls, each returning a parsed model; the relative paths
 * resolve against the base URL the Retrofit instance is built with.
 */
package com.dalvitor.pyblock.data.net

import com.dalvitor.pyblock.data.model.DifficultyAdjustment
import com.dalvitor.pyblock.data.model.MempoolPrices
import com.dalvitor.pyblock.data.model.RecommendedFees
import retrofit2.http.GET

/**
 * Read-only mempool REST API.
 */
interface MempoolApi {
    @GET("api/v1/fees/recommended")
    suspend fun recommendedFees(): RecommendedFees

    @GET("api/v1/difficulty-adjustment")
    suspend fun difficulty(): DifficultyAdjustment

    @GET("api/v1/prices")
    suspend fun prices(): MempoolPrices
}
