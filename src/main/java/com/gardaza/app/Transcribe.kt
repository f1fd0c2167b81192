package com.gardaza.app

/** Send recorded WAV bytes to the transcription endpoint and return the transcript. */
internal suspend fun MainActivity.transcribeWav(wavBytes: ByteArray): String {
    // Endpoint and credentials are read when the call is made. Any exception from the uploader
    // reaches the caller.
    return audioUploader.transcribe(httpUrl, wavBytes, cfClientId, cfClientSecret, wsAuthToken)
}
