/*
 * Sends WAV bytes as a single multipart form POST to the backend's transcribe path and returns the
 * "text" field of its JSON reply. transcribe builds the URL, attaches the audio part, adds
 * optional access and bearer headers, then runs the call synchronously on the calling thread using
 * the shared client's timeouts. A non-success status, missing or non-JSON body and blank
 * transcript each end in IllegalStateException, while I/O errors thrown by execute pass straight
 * to the caller.
 */
package com.gardaza.app.network

import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Uploads recorded WAV audio to the backend for transcription.
 * Simple HTTP POST with multipart form data.
 */
class AudioUploader {

    companion object {
        private const val TAG = "AudioUploader"
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Upload WAV audio bytes to the transcription endpoint.
     * Blocks on network I/O.
     *
     * @param httpBaseUrl The HTTP base URL
     * @param wavBytes Raw WAV file bytes
     * @return The transcribed text
     * @throws Exception on network or server error
     */
    fun transcribe(
        httpBaseUrl: String,
        wavBytes: ByteArray,
        cfClientId: String = "",
        cfClientSecret: String = "",
        bearerToken: String = ""
    ): String {
        // trimEnd stops a doubled slash: a base of "x/" or "x" both give "x/api/transcribe".
        val url = "${httpBaseUrl.trimEnd('/')}/api/transcribe"

        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                name = "audio",
                filename = "audio.wav",
                body = wavBytes.toRequestBody("audio/wav".toMediaType())
            )
            .build()

        val requestBuilder = Request.Builder()
            .url(url)
            .post(requestBody)

        // Cloudflare Access headers
        if (cfClientId.isNotEmpty() && cfClientSecret.isNotEmpty()) {
            // These headers go out only when both values are non-empty; if just one is set,
            // neither is sent.
            requestBuilder.header("CF-Access-Client-Id", cfClientId)
            requestBuilder.header("CF-Access-Client-Secret", cfClientSecret)
        }

        // Bearer auth
        if (bearerToken.isNotEmpty()) {
            requestBuilder.header("Authorization", "Bearer $bearerToken")
        }

        val request = requestBuilder.build()

        Log.i(TAG, "Uploading ${wavBytes.size} bytes to $url")

        // execute blocks until a response arrives or a timeout fires (10 s to connect, 30 s to
        // write or read).
        val response = client.newCall(request).execute()

        // use closes the response even when one of the exceptions below is thrown inside the
        // block.
        return response.use { resp ->
            if (!resp.isSuccessful) {
                val errorBody = resp.body?.string() ?: ""
                // A JSON "error" field becomes the message; a non-JSON body or a missing or blank
                // field falls back to, e.g., "Transcription failed (500)".
                val errorMsg = try {
                    JSONObject(errorBody).optString("error", "")
                } catch (_: JSONException) { "" }
                throw IllegalStateException(
                    errorMsg.ifBlank { "Transcription failed (${resp.code})" }
                )
            }

            val body = resp.body?.string() ?: throw IllegalStateException("Empty response body")

            val json = try {
                JSONObject(body)
            } catch (e: JSONException) {
                Log.e(TAG, "Failed to parse response: $body", e)
                throw IllegalStateException("Server returned invalid JSON")
            }

            // optString turns a missing "text" key into "", so a missing key and whitespace-only
            // text raise the same error.
            val transcript = json.optString("text", "")
            if (transcript.isBlank()) {
                throw IllegalStateException("Server returned empty transcript")
            }

            Log.i(TAG, "Transcript received (${transcript.length} chars)")
            transcript
        }
    }
}
