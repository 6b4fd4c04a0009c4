/*
 * Plugs into Universal Image Loader so that each network image fetch carries HTTP Basic
 * authentication, built from the saved username and password. Each fetch makes a blocking OkHttp
 * call and hands the response body's byte stream back to the loader, which reads it.
 */
package com.seltalia.patientreach.support;

import android.content.Context;
import android.util.Base64;

import com.seltalia.patientreach.Utils.CommonHelpers;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;

public class AuthUrlConnectionImageDownloader extends com.nostra13.universalimageloader.core.download.BaseImageDownloader {

    public AuthUrlConnectionImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected InputStream getStreamFromNetwork(String imageUrl, Object extra) throws IOException {

        // Credentials are joined as "user:password" and Base64-encoded with NO_WRAP, because a
        // header value must stay on one line; for example "a" and "b" give "Basic YTpi". The extra
        // argument is not used.
        String authorizationString = "Basic " + Base64.encodeToString((CommonHelpers.getSavedUsername() + ":" + CommonHelpers.getSavedPassword()).getBytes(), Base64.NO_WRAP);

        Request request = new Request.Builder().url(imageUrl).addHeader("Authorization", authorizationString).build();

        OkHttpClient client = new OkHttpClient();
        Response response = client.newCall(request).execute();

        // The stream comes straight from the live response, so the caller reads the body from the
        // network as it consumes it.
        return response.body().byteStream();
    }
}
