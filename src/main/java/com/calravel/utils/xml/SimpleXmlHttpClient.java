/*
 * Downloads a url through Httpx and deserializes the XML body into a given class with a Simple XML
 * Persister using AnnotationStrategy. Every failure is logged and gives null instead of throwing.
 * doRequestForList passes that possibly null result to ListResponse.extract.
 */
package com.calravel.utils.xml;

import android.util.Log;

import androidx.annotation.Nullable;

import com.google.common.io.Closeables;
import com.calravel.commons.connection.http.Httpx;

import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;

public class SimpleXmlHttpClient {
    private final static String TAG = "SimpleXmlHttpClient";

    @Nullable
    public static <T> T doRequest(Class<T> modelClass, String url) {
        T model = null;

        Reader contentReader = null;
        try {
            contentReader = Httpx.get(url).charStream();

            AnnotationStrategy annotationStrategy = new AnnotationStrategy();
            Serializer serializer = new Persister(annotationStrategy);
            model = serializer.read(modelClass, contentReader);
        } catch (IOException e) {
            Log.i(TAG, "Can't load url: " + url, e);
        } catch (URISyntaxException e) {
            Log.w(TAG, "Wrong url: " + url, e);
        } catch (Exception e) {
            // Exceptions not caught above, including Simple XML parse errors and runtime
            // exceptions, land here. The finally block closes the reader even when it was never
            // opened and is still null.
            Log.w(TAG, "Parser error: " + url, e);
        } finally {
            Closeables.closeQuietly(contentReader);
        }

        return model;
    }

    public static <T> List<T> doRequestForList(Class<? extends ListResponse<T>> modelClass, String url) {
        ListResponse <T> listModel = doRequest(modelClass, url);
        return ListResponse.extract(listModel);
    }
}
