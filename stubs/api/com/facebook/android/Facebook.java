/*
 * Stand-in for Facebook and its old Android SDK (a sign-in and social service that can't be had
 * here). It runs in-process and keeps the likes and wall posts in memory. request() answers what
 * the app asks: POST me/feed, DELETE of a post, and with a null graph path the REST methods
 * connections.add, connections.remove and fql.query. It refuses a token it did not issue with
 * error 190.
 */
package com.facebook.android;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Facebook {
    private static final Set<String> issuedTokens = new LinkedHashSet<String>();
    private static final Set<String> likedPages = new LinkedHashSet<String>();
    private static final Map<String, String> wallPosts = new LinkedHashMap<String, String>();
    private static int lastPostId;

    private final String appId;
    private String accessToken;

    public Facebook(String applicationId) {
        appId = applicationId;
    }

    /**
     * Signs the phone's account in for an application and hands out a token for it.
     */
    public static synchronized String issueToken(String applicationId) {
        String token = applicationId + "|" + (issuedTokens.size() + 1);
        issuedTokens.add(token);
        return token;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public boolean isSessionValid() {
        return accessToken != null;
    }

    public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
        synchronized (Facebook.class) {
            if (!issuedTokens.contains(accessToken)) {
                return graphError(190, "OAuthException", "Invalid OAuth access token.");
            }
            if (graphPath == null) {
                return restMethod(params);
            }
            if ("me/feed".equals(graphPath) && "POST".equals(httpMethod)) {
                String message = params.getString("message");
                if (message == null || message.trim().length() == 0) {
                    return graphError(100, "OAuthException", "(#100) Invalid parameter");
                }
                if (wallPosts.containsValue(message)) {
                    return graphError(506, "OAuthException", "(#506) Duplicate status message");
                }
                String id = appId + "_" + (++lastPostId);
                wallPosts.put(id, message);
                return "{\"id\":\"" + id + "\"}";
            }
            if ("DELETE".equals(httpMethod)) {
                return wallPosts.remove(graphPath) != null ? "true"
                        : graphError(100, "OAuthException", "(#100) Invalid parameter");
            }
            return graphError(100, "OAuthException", "(#100) Invalid parameter");
        }
    }

    /** The wall posts, newest last. */
    public static synchronized Map<String, String> getWallPosts() {
        return new LinkedHashMap<String, String>(wallPosts);
    }

    /** The pages liked. */
    public static synchronized Set<String> getLikedPages() {
        return new LinkedHashSet<String>(likedPages);
    }

    private String restMethod(Bundle params) {
        String method = params.getString("method");
        String url = params.getString("url");
        if ("connections.add".equals(method) || "connections.remove".equals(method)) {
            if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
                return restError(1, "No node found for this url");
            }
            if ("connections.add".equals(method)) {
                likedPages.add(url);
                return "true";
            }
            return likedPages.remove(url) ? "true" : restError(1, "No node found for this url");
        }
        if ("fql.query".equals(method)) {
            // Answers the liked pages whose url holds both words the query names.
            JSONArray rows = new JSONArray();
            try {
                for (String page : likedPages) {
                    if (page.indexOf("trackid") > 0 && page.indexOf("track") > 0) {
                        rows.put(new JSONObject().put("page_url", page));
                    }
                }
            } catch (JSONException e) {
                return restError(1, e.getMessage());
            }
            return rows.toString();
        }
        return restError(3, "Unknown method");
    }

    private static String graphError(int code, String type, String message) {
        try {
            return new JSONObject().put("error",
                    new JSONObject().put("message", message).put("type", type).put("code", code)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String restError(int code, String message) {
        try {
            return new JSONObject().put("error_code", code).put("error_msg", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
