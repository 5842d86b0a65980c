package com.solmetor.eyudomesticsdk.requests;

public class NetWorkConst {

    /**
     * SPUtils keys under which the logged-in user is kept.
     */
    public static final String kEYU_USER_ID = "eyu_user_id";
    public static final String kEYU_USER_TOKEN = "eyu_user_token";
    public static final String kEYU_ACCOUNT = "eyu_account";

    public static final String EYUTAG = "EyuDomesticSDK";

    /**
     * The server's base URL, ending in "/"; the game points it at its server.
     */
    public static String KrealURL = "http://127.0.0.1:8080/";
}
