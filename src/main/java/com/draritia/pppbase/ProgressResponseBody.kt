/*
 * Wraps an OkHttp response body so that each read from its source reports progress to a listener,
 * tagged with the url. Content type and length pass through unchanged. The source is wrapped in a
 * ForwardingSource once and buffered. Each underlying read reports the bytes from that call, the
 * total length and a done flag.
 */
package com.draritia.pppbase

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer

// A response body that reports the progress of its reads
class ProgressResponseBody(
    private val responseBody: ResponseBody,
    private val url: String,
    private val progressListener: ProgressListener
) : ResponseBody() {

    /**
     * Built on the first source() call and reused afterwards, so all readers share one buffer and
     * one wrapped stream.
     */
    private var bufferedSource: BufferedSource? = null

    override fun contentType(): MediaType? {
        return responseBody.contentType()
    }

    override fun contentLength(): Long {
        return responseBody.contentLength()
    }

    override fun source(): BufferedSource {
        if (bufferedSource == null) {
            bufferedSource = wrapSource(responseBody.source()).buffer()
        }
        return bufferedSource!!
    }

    private fun wrapSource(source: Source): Source {
        return object : ForwardingSource(source) {
            override fun read(sink: Buffer, byteCount: Long): Long {
                // at the end of the stream, 0 bytes are reported and the download is marked as done
                val bytesRead = super.read(sink, byteCount)
                // A result of -1 marks the end of the stream, so the final call reports (url, 0,
                // length, true) while the caller still receives -1.
                val done = bytesRead == -1L
                val reportedBytes =
                    if (done)
                        0L
                    else
                        bytesRead
                // OkHttp gives -1 here when the length is unknown, and the listener receives that
                // value as is.
                val contentLength = responseBody.contentLength()
                // The reported count covers this read only, not the running total; for example,
                // reads of 8192 and 100 bytes report 8192 and then 100.
                progressListener.onProgress(url, reportedBytes, contentLength, done)
                return bytesRead
            }
        }
    }
}
