/*
 * Talks to a configuration web service: it signs in, fetches the keyboard layout for a serial
 * number, fetches the product list, and uploads a layout. Each call* method sends one request,
 * stores the raw reply body in mResponse and returns the HTTP status. The matching parser then
 * reads that same string and sets mApiErrCode: getToken after callAuthenticate, getKeyboard after
 * callGetKeyboard, getProducts after callGetProducts. Because mResponse is shared, each reply must
 * be parsed before the next call overwrites it. GET requests go through getRequest, and form posts
 * go through MultipartUtility.
 */
package it.solvanor.library;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebRequestOpto {

    /**
     * Codes that the parsers store in mApiErrCode. Before any parser runs, the field reads as
     * NO_ERR, because an unassigned int is 0.
     */
    public final static int NO_ERR = 0;
    public final static int AUTHENTICATE_ERR = 1;
    public final static int OPTO_NOTFOUND_ERR = 2;
    public final static int KEYBOARD_NOTFOUND_ERR = 3;
    public final static int JSON_ERR = 4;
    public final static int GENERIC_ERR = 5;
    public final static int USER_NOT_MERCHANT_ERR = 6;

    /**
     * Reply body of the most recent call*, or an exception message when the request failed. The
     * parsers read this field, so it is the handoff between the two steps.
     */
    private String mResponse;
    private int mApiErrCode;
    /**
     * Used to encode the form posts and to decode successful GET bodies. It does not apply to
     * error bodies.
     */
    private final String mCharset;

    public WebRequestOpto() {
        mCharset = "UTF-8";
        mResponse = "";
    }

    public String getResponse() {
        return mResponse;
    }

    public int getApiErrCode() {
        return mApiErrCode;
    }

    public int callAuthenticate(String baseUrl, String email, String password) {
        String requestURL = baseUrl + "/api/cfg/auth";
        MultipartUtility multipart;
        // The returned code shows how far the call got. It is 503 if the multipart object could
        // not be built, and 401 if it was built but adding fields or finishing threw. Otherwise it
        // is the code that finish reports.
        int responseCode = 503;

        try {
            // Sign-in posts no bearer token, so null is passed here. The token only exists once
            // getToken succeeds.
            multipart = new MultipartUtility(requestURL, mCharset, null);
            responseCode = 401;
            multipart.addFormField("email", email);
            multipart.addFormField("password", password);

            responseCode = multipart.finish();
            mResponse = multipart.getResponse();
        }
        catch (IOException ex) {
            System.err.println(ex.getMessage());
        }

        return responseCode;
    }
    /**
     * Returns the jwt_token field of the sign-in reply and sets NO_ERR. If that field is missing
     * or the body is not JSON, it returns an empty string and classifies the failure from the
     * reply's messages array.
     */
    public String getToken(){
        String jwt_token = "";

        try{
            JSONObject responseJson = new JSONObject(mResponse);
            jwt_token = responseJson.getString("jwt_token");
            mApiErrCode = NO_ERR;
        }
        catch (JSONException e) {
            try {
                JSONArray messages = new JSONObject(mResponse).getJSONArray("messages");
                // Only the first message is checked, ignoring case. An empty array, a non-string
                // entry or a missing array all end as AUTHENTICATE_ERR.
                if (messages.getString(0).compareToIgnoreCase("user_not_merchant") == 0) {
                    mApiErrCode = USER_NOT_MERCHANT_ERR;
                } else {
                    mApiErrCode = AUTHENTICATE_ERR;
                }
            } catch (JSONException e1) {
                mApiErrCode = AUTHENTICATE_ERR;
            }
        }
        return jwt_token;
    }
    public int callGetKeyboard(String baseUrl, String token, String serOpto) {
        String url = baseUrl + "/api/cfg/keyboards/" + serOpto;

        return getRequest(url, token);
    }
    /**
     * Builds a KeyboardLayout from the reply to callGetKeyboard. It returns null with
     * KEYBOARD_NOTFOUND_ERR or OPTO_NOTFOUND_ERR when the reply carries messages, and null with
     * JSON_ERR when the data object lacks a required field.
     */
    public KeyboardLayout getKeyboard(){
        JSONArray items;
        KeyboardLayout k = new KeyboardLayout();

        mApiErrCode = NO_ERR;
        JSONObject responseJson;
        try {
            // A readable messages[0] marks an error reply. Any other message text than
            // keyboard_not_found is treated as an unknown serial.
            JSONArray errors = new JSONObject(mResponse).getJSONArray("messages");
            if (errors.getString(0).compareToIgnoreCase("keyboard_not_found") == 0) {
                mApiErrCode = KEYBOARD_NOTFOUND_ERR;
            } else {
                mApiErrCode = OPTO_NOTFOUND_ERR;
            }
        }
        catch (JSONException e) {
            // Reached only when messages[0] could not be read, so a reply with an empty messages
            // array is also parsed as data.
            try {
                responseJson = new JSONObject(mResponse).getJSONObject("data");
                // type, show_sugar and is_letter_mandatory are required. If any of them is
                // missing, the outer catch returns null.
                k.setType(responseJson.getString("type"));
                k.setSugar(responseJson.getBoolean("show_sugar"));
                k.setLettersMandatory(responseJson.getBoolean("is_letter_mandatory"));

                String lettersString = "";
                // isNull is true both for JSON null and for an absent key. Either way the layout
                // gets an empty string. For ["A","B"] the result is "AB".
                if(!responseJson.isNull("letters")){
                    JSONArray letters = responseJson.getJSONArray("letters");
                    for(int i = 0; i < letters.length();i++){
                        lettersString += letters.getString(i);
                    }
                }
                k.setLetters(lettersString);
                try {
                    // A missing items array, or an item missing value, id, description, order or
                    // category, stops the loop. Keys added before that point are kept, and the
                    // layout is still returned with NO_ERR.
                    items = responseJson.getJSONArray("items");
                    for(int i = 0; i < items.length(); i++){
                        JSONObject keyJson = items.getJSONObject(i);
                        KeyboardKey kk = new KeyboardKey();
                        kk.setSelection(keyJson.getInt("value"));
                        kk.setBackendId(keyJson.getString("id"));
                        kk.setLabel(keyJson.getString("description"));
                        kk.setOrder(keyJson.getInt("order"));
                        kk.setCategory(keyJson.getString("category"));
                        try {
                            // A null or absent product gives an empty product id. A product object
                            // without a readable id leaves setProdId uncalled.
                            if(keyJson.isNull("product")){
                                kk.setProdId("");
                            }else{
                                kk.setProdId(keyJson.getJSONObject("product").getString("id"));
                            }
                        }
                        catch (JSONException v) {

                        }
                        k.add(kk);
                    }
                }
                catch (JSONException e1) {
                }
                mApiErrCode = NO_ERR;
                return k;
            }
            catch(JSONException e1) {
                mApiErrCode = JSON_ERR;
                return null;
            }
        }
        // Reached only when messages[0] was read, after one of the two not-found codes has been
        // set.
        return null;

    }
    /**
     * Sends an authenticated GET and collects the reply body into mResponse, adding a newline
     * after every line. It returns the HTTP status.
     */
    private int getRequest(String urlString, String token) {
        HttpURLConnection urlConnection = null;
        // Stays 503 when the URL, the connection or a null token throws before a status is read.
        // Once a status is read, it is returned even if reading the body fails.
        int status = 503;

        // Cleared first, so the body is never appended to an earlier reply.
        mResponse = "";
        try {

            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(30000 /* milliseconds */);
            urlConnection.setConnectTimeout(30000 /* milliseconds */);
            // Both headers are sent only with a non-empty token. An empty token sends a plain GET
            // with no Accept header.
            if(!token.isEmpty()) {
                urlConnection.setRequestProperty("Authorization", "Bearer " + token);
                urlConnection.setRequestProperty("Accept", "application/json");
            }
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);

            status = urlConnection.getResponseCode();

            // Only 200 reads the normal input stream. Every other status, including other 2xx
            // codes, reads the error stream.
            if(status == 200){
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), mCharset));
                try {
                    String line;
                    while ((line = br.readLine()) != null) {
                        mResponse += line;
                        mResponse += "\n";
                    }
                } finally {
                    br.close();
                }
            }
            else{
                InputStream errorStream = urlConnection.getErrorStream();
                // No charset is given here, so error bodies are decoded with the platform default
                // rather than mCharset.
                InputStreamReader errorStreamReader = new InputStreamReader(errorStream);
                BufferedReader errorBufferedReader = new BufferedReader(errorStreamReader);
                try {
                    String line;
                    while ((line = errorBufferedReader.readLine()) != null) {
                        mResponse += line;
                        mResponse += "\n";
                    }
                } catch (IOException ex) {
                    mResponse = ex.getMessage();
                } finally {
                    errorBufferedReader.close();
                }
            }
        }
        catch (Exception e) {
            // Any failure replaces the partial body with the exception message, which may be null.
            mResponse = e.getMessage();
        }
        finally {
            // Runs on every path, so the connection is released whether or not reading succeeded.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return status;
    }
    public int callGetProducts(String baseUrl, String token) {
        // The URL needs no serial number, so the list depends only on the token.
        String url = baseUrl + "/api/cfg/products/";
        return getRequest(url, token);
    }
    /**
     * Parses the data array of the product reply into KeyboardProduct objects. If the body is not
     * JSON or has no data array, it returns null, while mApiErrCode is still NO_ERR. Callers
     * therefore have to test for null.
     */
    public KeyboardProductArray getProducts(){
        KeyboardProductArray products = new KeyboardProductArray();
        try {
            JSONObject responseJson = new JSONObject(mResponse);
            JSONArray productsJson = responseJson.getJSONArray("data");
            try {
                // The first product missing id, code, description, label or category ends the
                // loop. Products parsed before it are returned.
                for (int i = 0; i < productsJson.length(); i++) {
                    JSONObject productJson = productsJson.getJSONObject(i);
                    KeyboardProduct p = new KeyboardProduct();
                    p.setId(productJson.getString("id"));
                    p.setCode(productJson.getString("code"));
                    p.setDescr(productJson.getString("description"));
                    p.setLabel(productJson.getString("label"));
                    p.setCategory(productJson.getString("category"));
                    products.add(p);
                }
            }
            catch (JSONException e1) {
            }
            mApiErrCode = NO_ERR;
        }
        catch(JSONException e) {
            mApiErrCode = NO_ERR;
            return null;
        }
        return products;
    }
    /**
     * Posts a layout with the caller's token and stores the reply in mResponse. It returns 503
     * when any step throws an IOException, because no intermediate code is set here.
     */
    public int callPutKeyboard(String baseUrl, String token, String serOpto,KeyboardLayout k){
        String requestURL = baseUrl + "/api/cfg/keyboards/";
        MultipartUtility multipart;
        int responseCode = 503;
        try {
            multipart = new MultipartUtility(requestURL, mCharset, token);

            multipart.addFormField("opto_serial_number", serOpto);
            multipart.addFormField("type", k.getTypeStr());
            multipart.addFormField("show_sugar", k.getSugar() ? "1" : "0" );
            String letters = k.getLetters();
            // Letters are sent one character per field. "AB" becomes letters[0]=A and
            // letters[1]=B, and an empty string sends no letter fields.
            for (int i = 0; i < letters.length(); i++){
                multipart.addFormField("letters[" + i +"]", letters.substring(i,i+1));
            }
            multipart.addFormField("is_letter_mandatory", k.getLettersMandatory() ? "1" : "0" );
            // Each key i becomes fields such as items[i][value] and items[i][order]. Booleans
            // elsewhere are sent as "1" or "0".
            for (int i = 0; i < k.size(); i++){
                KeyboardKey kk = k.get(i);
                String idx = "items[" + i + "]";
                multipart.addFormField(idx + "[value]", Integer.toString(kk.getSelection()));
                multipart.addFormField(idx + "[description]", kk.getLabel() );
                multipart.addFormField(idx + "[product_id]", kk.getProdId());
                multipart.addFormField(idx + "[order]", Integer.toString(kk.getOrder()));
                multipart.addFormField(idx + "[category]", kk.getCategoryStr());
            }

            responseCode = multipart.finish();
            mResponse = multipart.getResponse();
            System.out.println("SERVER REPLIED:");
            System.out.println(multipart.getResponse());
        }
        catch (IOException ex) {
            System.err.println(ex.getMessage());
        }

        return responseCode;
    }
}
