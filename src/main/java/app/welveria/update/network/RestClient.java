/*
 * Builds its Retrofit service on the first getInstance, with Gson parsing, then hands the same
 * ApiServices to every caller.
 */
package app.welveria.update.network;

import android.os.Handler;
import android.os.Looper;

import app.welveria.App;
import app.welveria.R;
import app.welveria.update.models.ApiResponse;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The login API, at the base URL that the api_base_url setting gives. Callbacks run on the main
 * thread.
 */
public class RestClient {
    private static RestClient instance;
    private final ApiServices apiServices;

    public interface ApiServices {
        /**
         * A GET to api/login under the base URL with username as a query parameter; the reply body
         * is parsed into ApiResponse.
         */
        @GET("api/login")
        Call<ApiResponse> requestForLoginAPI(@Query("username") String username);
    }

    private RestClient() {
        // Serves as Retrofit's callback executor, so each enqueue callback is posted to this
        // main-thread handler.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Reads the base URL from a string resource through App.get(), so App.onCreate must have
        // run first; Retrofit requires that base URL to end in a slash.
        apiServices = new Retrofit.Builder()
                .baseUrl(App.get().getString(R.string.api_base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainHandler::post)
                .build()
                .create(ApiServices.class);
    }

    /**
     * synchronized so that concurrent first calls build only one client.
     */
    public static synchronized RestClient getInstance() {
        if (instance == null)
            instance = new RestClient();
        return instance;
    }

    public ApiServices getApiServices() {
        return apiServices;
    }
}
