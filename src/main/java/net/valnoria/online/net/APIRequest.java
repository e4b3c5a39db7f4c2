package net.valnoria.online.net;

import java.io.IOException;

/**
 * A POST to the operator's API: the request URL is BASE_URL followed by the method.
 */
public class APIRequest extends POSTRequest {

    static final String BASE_URL = System.getProperty("valnoria.api", "https://online.valnoria.net/api/");

    public APIRequest(String method) throws IOException {
        super(BASE_URL + method);
    }
}
