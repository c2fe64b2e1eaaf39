/*
 * Collects key/value pairs into an OkHttp form body and offers helpers that turn bytes, strings or
 * byte sequences into request bodies. Results are typed Any, so callers pass them on as opaque
 * bodies, for example to HttpRequest.withBody.
 */
package com.pridavo.sdk.common.http

import com.pridavo.sdk.common.util.ByteArraySequence
import com.pridavo.sdk.common.util.ByteSequence
import okhttp3.FormBody
import okhttp3.RequestBody.Companion.toRequestBody

class FormBuilder{

    val builder: FormBody.Builder

    constructor(){
        builder = FormBody.Builder()
    }
    constructor(data: Map<String,Any?>):this(){
        // Each entry goes through addObject, so null values are skipped.
        for((k,v) in data)addObject(k,v)
    }

    companion object{
        fun createBody(data: ByteArray): Any {
            return data.toRequestBody()
        }

        fun createBody(data: String): Any {
            return data.toRequestBody()
        }

        fun createBody(data: ByteSequence): Any {
            // The cast accepts only a ByteArraySequence. The first size bytes of its backing array
            // are sent with no media type.
            return (data as ByteArraySequence).bytes.toRequestBody(null, 0, data.size)
        }
    }
    fun addField(k: String, v: String) {
        this.builder.add(k, v)
    }

    fun addObject(k: String, v: Any?) {
        if(v == null)return
        // Non-null values are sent through toString, so 5 is sent as "5".
        this.builder.add(k, v.toString())
    }

    fun build(): Any {
        return builder.build()
    }
}
