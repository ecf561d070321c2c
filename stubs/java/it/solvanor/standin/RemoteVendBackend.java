/*
 * Stand-in for the remote-vend backend the app edits vending keyboards on
 * (https://backend.example/api/cfg/auth and https://api.vendor.example/api/cfg/...:
 * library/WebRequestOpto, MultipartUtility), which can't be had. CloudServer's HTTPS server hands
 * it the paths under /api/cfg/. Backend users (mail, password, merchant or not, the opto serial
 * numbers they own) come from stubs/data/backend/users.json, the products from products.json and
 * the keyboards already stored from keyboards/<opto serial>.json; the tokens it issues and the
 * keyboards posted live in the running server.
 */
package it.solvanor.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class RemoteVendBackend {

    private static final File DATA = new File("stubs/data/backend");

    private static JSONArray sUsers;
    private static JSONArray sProducts;
    private static final Map<String, JSONObject> sTokens = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> sKeyboards = new ConcurrentHashMap<>();    // opto serial -> keyboard
    private static int sNextKey = 1000;

    /** The backend's state starts from its data files. */
    static void load() throws IOException, JSONException {
        sUsers = new JSONArray(read(new File(DATA, "users.json")));
        sProducts = new JSONArray(read(new File(DATA, "products.json")));
        for (File f : new File(DATA, "keyboards").listFiles())
            sKeyboards.put(f.getName().replaceFirst("\\.json$", ""), new JSONObject(read(f)));
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static JSONObject messages(String message) throws JSONException {
        return new JSONObject().put("messages", new JSONArray().put(message));
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            Map<String, String> form = CloudServer.form(ex);
            if (host.equals("backend.example") && path.equals("/api/cfg/auth")) {
                for (int i = 0; i < sUsers.length(); i++) {
                    JSONObject u = sUsers.getJSONObject(i);
                    if (!u.getString("email").equalsIgnoreCase(form.get("email")) || !u.getString("password").equals(form.get("password")))
                        continue;
                    if (!u.getBoolean("merchant")) {
                        CloudServer.reply(ex, 401, messages("user_not_merchant"));
                        return;
                    }
                    String token = UUID.randomUUID().toString();
                    sTokens.put(token, u);
                    CloudServer.reply(ex, 200, new JSONObject().put("jwt_token", token));
                    return;
                }
                CloudServer.reply(ex, 401, messages("invalid_credentials"));
                return;
            }
            if (!host.equals("api.vendor.example")) {
                CloudServer.reply(ex, 404, messages("not_found"));
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            JSONObject user = auth == null ? null : sTokens.get(auth.replaceFirst("^Bearer ", ""));
            if (user == null) {
                CloudServer.reply(ex, 401, messages("unauthenticated"));
                return;
            }
            boolean post = ex.getRequestMethod().equals("POST");
            if (path.equals("/api/cfg/products/") && !post) {
                CloudServer.reply(ex, 200, new JSONObject().put("data", sProducts));
            } else if (path.startsWith("/api/cfg/keyboards/")) {
                String serial = post ? String.valueOf(form.get("opto_serial_number")) : path.substring(19);
                JSONArray optos = user.getJSONArray("optos");
                boolean owned = false;
                for (int i = 0; i < optos.length(); i++)
                    owned |= optos.getString(i).equals(serial);
                if (!owned) {
                    CloudServer.reply(ex, 404, messages("opto_not_found"));
                    return;
                }
                if (post) {
                    JSONObject keyboard = keyboard(form);
                    if (keyboard == null) {
                        CloudServer.reply(ex, 422, messages("invalid_keyboard"));
                        return;
                    }
                    sKeyboards.put(serial, keyboard);
                }
                JSONObject keyboard = sKeyboards.get(serial);
                if (keyboard == null)
                    CloudServer.reply(ex, 404, messages("keyboard_not_found"));
                else
                    CloudServer.reply(ex, post ? 201 : 200, new JSONObject().put("data", shown(keyboard)));
            } else {
                CloudServer.reply(ex, 404, messages("not_found"));
            }
        } catch (JSONException | RuntimeException e) {
            CloudServer.send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private static JSONObject product(String id) throws JSONException {
        for (int i = 0; i < sProducts.length(); i++)
            if (sProducts.getJSONObject(i).getString("id").equals(id))
                return sProducts.getJSONObject(i);
        return null;
    }

    /** A keyboard as posted (type, show_sugar, letters[i], is_letter_mandatory, items[i][...]); null if it is not valid. */
    private static JSONObject keyboard(Map<String, String> form) throws JSONException {
        String type = String.valueOf(form.get("type"));
        if (!type.matches("numeric|alphanumeric|direct"))
            return null;
        JSONArray letters = new JSONArray();
        for (int i = 0; form.containsKey("letters[" + i + "]"); i++)
            letters.put(form.get("letters[" + i + "]"));
        JSONArray items = new JSONArray();
        for (int i = 0; form.containsKey("items[" + i + "][value]"); i++) {
            String item = "items[" + i + "]";
            String product = form.get(item + "[product_id]");
            if (!product.isEmpty() && product(product) == null)
                return null;
            items.put(new JSONObject().put("id", String.valueOf(sNextKey++))
                    .put("value", Integer.parseInt(form.get(item + "[value]")))
                    .put("description", form.get(item + "[description]"))
                    .put("product_id", product)
                    .put("order", Integer.parseInt(form.get(item + "[order]")))
                    .put("category", form.get(item + "[category]")));
        }
        return new JSONObject().put("type", type).put("show_sugar", "1".equals(form.get("show_sugar")))
                .put("is_letter_mandatory", "1".equals(form.get("is_letter_mandatory")))
                .put("letters", letters).put("items", items);
    }

    /** A stored keyboard as the API shows it: each item with its product, or null. */
    private static JSONObject shown(JSONObject keyboard) throws JSONException {
        JSONObject out = new JSONObject(keyboard.toString());
        JSONArray items = out.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject product = product(item.getString("product_id"));
            item.put("product", product == null ? JSONObject.NULL : product);
        }
        return out;
    }
}
