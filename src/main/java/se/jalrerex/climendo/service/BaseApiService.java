package se.jalrerex.climendo.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collection;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import se.jalrerex.climendo.model.FreeAdSpaceData;
import se.jalrerex.climendo.model.FriendlyData;

/**
 * Builds the Retrofit clients the services create their Api interfaces on. The server address
 * is read from the system property "climendo.api.url" each time a service is constructed, so
 * it can be changed before a service is made.
 * <p>
 * The api/v5 resources answer with an envelope, {"meta": {...}, "objects": [...]} (see the
 * ...DataEnvelope model classes), while the Api interfaces declare the objects themselves. A
 * service for those resources passes false and its clients unwrap the envelope. A service that
 * fetches a static file (MessagingService) passes true and gets the body as it is.
 */
public abstract class BaseApiService {

    public static final String API_URL_PROPERTY = "climendo.api.url";

    public static final String DEFAULT_API_URL = "http://127.0.0.1:8077/";

    private final String baseUrl;

    private final boolean staticFile;

    /**
     * Only fields marked with @Expose are read. CityDetail's city id, for one, is not in the JSON.
     */
    private final Gson gson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .create();

    private Retrofit retrofit;

    private Retrofit legacyRetrofit;

    public BaseApiService(boolean staticFile) {
        this.staticFile = staticFile;
        this.baseUrl = System.getProperty(API_URL_PROPERTY, DEFAULT_API_URL);
    }

    /**
     * The client for Api methods that return RxJava 2 Observables.
     */
    protected Retrofit getRetrofit() {
        if (retrofit == null) {
            retrofit = newBuilder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
        }
        return retrofit;
    }

    /**
     * The client for Api methods that still return RxJava 1 Observables.
     */
    protected Retrofit getLegacyRetrofit() {
        if (legacyRetrofit == null) {
            legacyRetrofit = newBuilder()
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build();
        }
        return legacyRetrofit;
    }

    private Retrofit.Builder newBuilder() {
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(baseUrl);
        if (!staticFile) {
            builder.addConverterFactory(new EnvelopeConverterFactory(gson));
        }
        return builder.addConverterFactory(GsonConverterFactory.create(gson));
    }

    /**
     * A list type gets the "objects" array, any other type its first entry (null when the array
     * is empty). The free ad space and friendly entries hold their fields in a "data" object, as
     * FreeAdSpaceDataEnvelope and FriendlyDataEnvelope describe. A body that is not an envelope
     * is read as it is.
     */
    private static class EnvelopeConverterFactory extends Converter.Factory {

        private final Gson gson;

        EnvelopeConverterFactory(Gson gson) {
            this.gson = gson;
        }

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(final Type type, Annotation[] annotations, Retrofit retrofit) {
            final TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
            return new Converter<ResponseBody, Object>() {
                @Override
                public Object convert(ResponseBody body) throws IOException {
                    try {
                        JsonElement json = new JsonParser().parse(body.charStream());
                        return adapter.fromJsonTree(unwrap(json, type));
                    } finally {
                        body.close();
                    }
                }
            };
        }

        private static JsonElement unwrap(JsonElement json, Type type) {
            if (!json.isJsonObject() || !json.getAsJsonObject().has("objects")) {
                return json;
            }
            JsonArray objects = json.getAsJsonObject().getAsJsonArray("objects");
            if (Collection.class.isAssignableFrom(TypeToken.get(type).getRawType())) {
                return objects;
            }
            if (objects.size() == 0) {
                return JsonNull.INSTANCE;
            }
            JsonElement entry = objects.get(0);
            if ((type == FreeAdSpaceData.class || type == FriendlyData.class) && entry.isJsonObject()) {
                JsonElement data = entry.getAsJsonObject().get("data");
                return data != null ? data : JsonNull.INSTANCE;
            }
            return entry;
        }
    }
}
