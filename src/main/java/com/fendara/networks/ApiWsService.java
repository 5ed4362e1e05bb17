package com.fendara.networks;

import com.fendara.models.LocationAuthorised;

import retrofit2.Call;
import retrofit2.http.GET;

public interface ApiWsService {

    String BASE_URL = "http://backend-server.example";

    /**
     * With Retrofit, the leading slash resolves this path against the host root of BASE_URL.
     */
    @GET("/authorized")
    Call<LocationAuthorised> getIsAuthorised();
}
