/*
 * Stand-in for the IBC service's app-version query that UpdateAppUtils.checkAppNewVersion posts
 * {"packageName": ...} to. Answers respCode 1 with the newest version published here
 * (setNewestVersion) and its download link on this server; respCode 0 while none is published.
 */
package com.velrolor.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class AppVersionHandler implements HttpHandler {
    public static final String PATH = "/restfulApi/MyIBC/getAppVersion";

    private static volatile String newestVersion;

    /** Publishes the newest version the service reports (null: none). */
    public static void setNewestVersion(String versionName) {
        newestVersion = versionName;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject answer = new JsonObject();
        int status = 200;
        try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            String packageName = JsonParser.parseReader(in).getAsJsonObject().get("packageName").getAsString();
            String version = newestVersion;
            answer.addProperty("respCode", version == null ? 0 : 1);
            if (version != null) {
                answer.addProperty("versionName", version);
                answer.addProperty("downloadUrl", "https://" + exchange.getRequestHeaders().getFirst("Host")
                        + "/download/" + packageName + "-" + version + ".apk");
            }
        } catch (RuntimeException e) {
            status = 400;
            answer.addProperty("respCode", -1);
        }
        StandInServer.reply(exchange, status, "application/json", answer.toString());
    }
}
