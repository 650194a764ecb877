/*
 * Builds and caches Retrofit clients for the app's hosts. getApi keeps one NetWorkApi for the last
 * requested mode and rebuilds it when the mode changes. helloService keeps one NetService per base
 * URL string. Both lock on NetWork.class and get their OkHttpClient from buildClient. That client
 * has 10-second timeouts, logs headers and bodies with password query values masked, and resends
 * the same request on an authentication challenge. fileToMultipartBody is a standalone helper for
 * building a form upload body.
 */
package jalvavio.xtsb.functions.frame.interact.net;

import android.util.Log;

import com.jalvavio.appmoudle.appnative.net.api.NetWorkApi;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import jalvavio.xtsb.functions.frame.interact.net.api.NetService;

public class NetWork {

    /**
     * Shared by all callers and replaced whenever another mode is requested. Calling getApi(1),
     * then getApi(2), then getApi(1) builds three separate instances.
     */
    public static NetWorkApi gankApi;
    private static String TAG = "NetWork_";
    private static String BASE_URL_TYPE = null;
    private static int gankMode;//gankApi 所对应的 mMode
    /**
     * Mode values accepted by getApi. Each one selects one base host.
     */
    public static final int BASE_HOST = 1;
    public static final int BASE_URL = 2;
    public static final int OTHER_URL = 3;


    public static NetWorkApi getApi(int mMode) {
        if (gankApi == null || gankMode != mMode) {
            synchronized (NetWork.class) {
                OkHttpClient client = buildClient();

                // Any other mode leaves BASE_URL_TYPE unchanged from the previous call. On the
                // first call it is still null, and Retrofit's baseUrl then throws
                // NullPointerException.
                if (mMode == BASE_HOST) {
                    BASE_URL_TYPE = "http://defensor.vendor.example";
                } else if (mMode == BASE_URL) {
                    BASE_URL_TYPE = "http://app.vendor.example";
                } else if (mMode == OTHER_URL) {
                    BASE_URL_TYPE = "http://center.vendor.example";
                    if ("".equals(BASE_URL_TYPE)) {
                        try {
                            throw new Exception("NullPointerException——————————Url initialization failed, please check your url is correct or initialize!");
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                }
                Retrofit retrofit = new Retrofit.Builder()
                        .client(client)
                        .baseUrl(BASE_URL_TYPE)
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                        .build();
                gankApi = retrofit.create(NetWorkApi.class);
                // The mode is recorded only after create succeeds, so the next call with the same
                // mode reuses gankApi.
                gankMode = mMode;
            }
        }
        return gankApi;
    }

    private static Map<String, NetService> services = new HashMap<>();

    // One NetService per base URL, same client as getApi
    public static synchronized NetService helloService(String baseUrl) {
        // The static synchronized lock is NetWork.class, the same lock as getApi, so concurrent
        // callers never build two services for one URL.
        NetService service = services.get(baseUrl);
        if (service == null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .client(buildClient())
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build();
            service = retrofit.create(NetService.class);
            services.put(baseUrl, service);
        }
        return service;
    }

    // A FORM multipart holding the file under partName
    public static MultipartBody fileToMultipartBody(String mediaType, String partName, File file) {
        // The file is read when the request body is written, not here. A mediaType that
        // MediaType.parse rejects gives a part with no content type.
        return new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(partName, file.getName(), RequestBody.create(MediaType.parse(mediaType), file))
                .build();
    }

    /**
     * Each call creates a separate client, so every Retrofit instance gets its own connection
     * pool.
     */
    private static OkHttpClient buildClient() {
        HttpLoggingInterceptor mLogInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                Log.i(TAG, "retrofitBack = " + hidePassword(message));
            }
        });
        // BODY level logs full request and response bodies. Masking applies only to text matching
        // the password= pattern.
        mLogInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        Interceptor mNetworkInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // As a network interceptor, this logs each request exactly as sent on the
                // connection, once per attempt.
                Log.i(TAG, "intercept: " + hidePassword(request.toString()));
                return chain.proceed(request);
            }
        };

        Authenticator mAuthenticator = new Authenticator() {
            @Override
            public Request authenticate(Route route, Response response) throws IOException {
                // Returns a copy of the failed request, so a 401 is retried unchanged until
                // OkHttp's follow-up limit ends it with an exception.
                return response.request().newBuilder().build();
            }
        };

        return new OkHttpClient.Builder().readTimeout(10, TimeUnit.SECONDS).writeTimeout(10, TimeUnit.SECONDS).connectTimeout(10, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true).addInterceptor(mLogInterceptor).addNetworkInterceptor(mNetworkInterceptor).authenticator(mAuthenticator).build();
    }

    // Keeps the login password out of the log
    private static String hidePassword(String text) {
        // Replaces everything after "password=" up to the next & or whitespace. For example,
        // "user=a&password=secret&x=1" becomes "user=a&password=***&x=1".
        return text.replaceAll("password=[^&\\s]*", "password=***");
    }
}
