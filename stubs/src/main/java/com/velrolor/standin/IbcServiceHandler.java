/*
 * Stand-in for the IBC key service's REST call /restfulApi/MyIBC/getAssistSignInfoUserId, which
 * LoginModel.fetchServerConfig posts {"memberIdentity": account} to. Answers from this stand-in's
 * own account settings: a configured account gets respCode 1 with its keyType and signServer, any
 * other account respCode 0.
 */
package com.velrolor.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IbcServiceHandler implements HttpHandler {
    public static final String PATH = "/restfulApi/MyIBC/getAssistSignInfoUserId";

    private static final Map<String, Object[]> ACCOUNTS = new ConcurrentHashMap<>();

    /** Sets the key type and sign server the service reports for an account. */
    public static void setAccount(String account, int keyType, String signServer) {
        ACCOUNTS.put(account, new Object[]{keyType, signServer});
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject answer = new JsonObject();
        int status = 200;
        try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonObject request = JsonParser.parseReader(in).getAsJsonObject();
            Object[] settings = ACCOUNTS.get(request.get("memberIdentity").getAsString());
            answer.addProperty("respCode", settings == null ? 0 : 1);
            if (settings != null) {
                answer.addProperty("keyType", (Integer) settings[0]);
                answer.addProperty("signServer", (String) settings[1]);
            }
        } catch (RuntimeException e) {
            status = 400;
            answer.addProperty("respCode", -1);
        }
        StandInServer.reply(exchange, status, "application/json", answer.toString());
    }
}
