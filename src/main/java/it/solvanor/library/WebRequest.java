/*
 * Sends requests to a web API under a given base URL and keeps the last response body in mResponse
 * for the parse methods. POST calls go through MultipartUtility as form fields and pass the token,
 * which is null for authenticate. GET calls go through getRequest, which sends the token as a
 * Bearer header. Each call returns the HTTP status, or 503 when none was obtained. The parse
 * methods read whatever mResponse holds, so each must follow its own request and come before the
 * next request replaces the body.
 */
package it.solvanor.library;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Custom implementation of a web request. Based on MultipartUtility class.
 */

class WebRequest {
    /**
     * Passed to every MultipartUtility this class creates.
     */
    private final String mCharset;
    /**
     * Shared by all requests. A multipart call that throws IOException leaves the previous body in
     * place, while getRequest always clears it first.
     */
    private String mResponse;

    WebRequest() {
        mCharset = "UTF-8";
        mResponse = "";
    }

    String getResponse() {
        return mResponse;
    }

    /**
     * The result marks how far the call got: 503 if building the MultipartUtility throws, 401 if
     * adding fields or finish throws, otherwise the status that finish returns.
     */
    int authenticate(String baseUrl, String email, String password) {
        String requestURL = baseUrl + "/api/authenticate";

        /*
         * Web request result code.
         */
        int result = 503;

        try {
            MultipartUtility multipart = new
                    MultipartUtility(requestURL, mCharset, null);

            result = 401;
            multipart.addFormField("email", email);
            multipart.addFormField("password", password);

            result = multipart.finish();
            mResponse = multipart.getResponse();
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
        }

        return result;
    }

    /**
     * Gives "" when the body is not JSON or has no "token" string.
     */
    String getToken() {
        try {
            JSONObject jObject  = new JSONObject(mResponse);
            return jObject.getString("token");
        } catch (JSONException e) {
            return "";
        }
    }

    int user(String baseUrl, String token) {
        return getRequest(baseUrl + "/api/user", token);
    }

    int filelist(String baseUrl, String token) {
        return getRequest(baseUrl + "/api/filelist", token);
    }

    /**
     * With details the list holds objects carrying filename and utilizzato; without it the list
     * holds plain names and utilizzato is taken as 0. An entry that fails to parse, or whose name
     * splits into fewer than five parts, is skipped on its own. A body that is not JSON or lacks
     * "list" gives null rather than an empty manager.
     */
    FileManager getFileList(byte fileType, boolean details) {
        FileManager files = new FileManager();

        try {
            JSONObject jObject  = new JSONObject(mResponse);
            JSONArray jArray = jObject.getJSONArray("list");
            for (int i = 0; i < jArray.length(); i++) {
                try {
                    String filename;
                    Integer utilizzato;
                    if (details) {
                        JSONObject child = jArray.getJSONObject(i);
                        filename = child.getString("filename");
                        utilizzato = child.getInt("utilizzato");
                    } else {
                        filename = jArray.getString(i);
                        utilizzato = 0;
                    }

                    //cfg_246080_20220205102450_PW20026_ALFA_01_00_01.cfg
                    //cfg_fff_20220205102450_PW20026_ALFA_01_00_01.cfg
                    String[] splittedName = filename.split("_|\\.");
                    //cfg_246080_20220205102450_PW20026_ALFA_01_00_01.cfg
                    //0  1                    2    3     4    5 6  7
                    if (splittedName.length >= 5) {
                        // The name is split on '_' and '.'. For
                        // cfg_246080_20220205102450_PW20026_ALFA_01_00_01.cfg, part 2 gives
                        // creation 20220205102450 and part 3 gives machine code PW20026.
                        long fileCreation = Long.parseLong(splittedName[2]);
                        String machineCode = splittedName[3];
                        FileModel f = new FileModel(fileType, filename,
                                fileCreation,machineCode);
                        // Only a value of exactly 1 marks the file as updated.
                        f.setSysUpdated(utilizzato == 1);
                        files.add(f);
                    }

                } catch (JSONException | NumberFormatException e) {
                    // Oops
                }
            }
            return files;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Same name parsing with fileType fixed at 1, but only JSONException is caught, so a
     * non-numeric timestamp part throws NumberFormatException out of the method.
     */
    FileManager getFileList() {
        FileManager files = new FileManager();

        try {
            JSONObject jObject  = new JSONObject(mResponse);
            JSONArray jArray = jObject.getJSONArray("list");
            for (int i = 0; i < jArray.length(); i++) {
                String filename = jArray.getString(i);
                //cfg_246080_20220205102450_PW20026_ALFA_01_00_01.cfg
                //cfg_fff_20220205102450_PW20026_ALFA_01_00_01.cfg
                String[] splittedName = filename.split("_|\\.");
                //cfg_246080_20220205102450_PW20026_ALFA_01_00_01.cfg
                //0  1                    2    3     4    5 6  7
                if (splittedName.length >= 5) {
                    long fileCreation = Long.parseLong(splittedName[2]);
                    String machineCode = splittedName[3];
                    files.add(new FileModel((byte) 1, filename, fileCreation,machineCode));
                }
            }
            return files;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Clears mResponse and returns the HTTP status, or 503 if no status or no whole 200 body was
     * read. readLine drops line terminators and each line is rejoined with "\n", so downloaded text
     * always ends in a newline.
     */
    private int getRequest(String url, String token) {
        // Cleared first, so after a failure mResponse holds an exception message instead of an
        // older body.
        mResponse = "";

        int result = 503;

        HttpURLConnection connection = null;
        try {
            URL getUrl = new URL(url);
            connection = (HttpURLConnection) getUrl.openConnection();

            connection.setReadTimeout(30 * 1000);
            connection.setConnectTimeout(30 * 1000);

            //Only if logged in
            if (!token.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("Accept", "application/json");
            }

            connection.setRequestMethod("GET");
            connection.setDoOutput(false);

            // Connecting and reading the status happen here, each bounded by the 30-second
            // timeouts set above.
            result = connection.getResponseCode();

            if (result == 200) {
                try (BufferedReader br = new BufferedReader(new
                        InputStreamReader((connection.getInputStream())))) {

                    String line;
                    while ((line = br.readLine()) != null) {
                        mResponse += line;
                        mResponse += "\n";
                    }
                } catch (IOException e) {
                    // A body broken off partway is no answer: the status read is not kept.
                    mResponse = e.getMessage();
                    result = 503;
                }
            } else {
                // Non-200 bodies come from the error stream and the status is kept even if reading
                // fails. If getErrorStream returns null, building the reader throws and the outer
                // catch records the message, so the status is still returned.
                InputStream in = connection.getErrorStream();
                try (BufferedReader br = new BufferedReader(new
                        InputStreamReader((in)))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        mResponse += line;
                        mResponse += "\n";
                    }
                } catch (IOException e) {
                    mResponse = e.getMessage();
                }
            }
        } catch (Exception ex) {
            mResponse = ex.getMessage();
        } finally {
            if (connection != null) {
                // Runs on every path, including the early exceptions, once a connection was
                // opened.
                connection.disconnect();
            }
        }

        return result;
    }

    /**
     * POST form of the file list: tipo is "audit" for fileType 0 and "config" for any other value,
     * and macchina is sent only when machine is non-empty.
     */
    int filelist(String baseUrl, String token, byte fileType,
                 boolean details, String machine) {
        String requestURL = baseUrl + "/api/filelist";

        int result = 503;

        try {
            MultipartUtility multipart = new
                    MultipartUtility(requestURL, mCharset, token);

            multipart.addFormField("tipo", fileType == 0 ? "audit" : "config");
            multipart.addFormField("dettagli", details ? "1" : "0");
            if (!machine.isEmpty()) {
                multipart.addFormField("macchina", machine);
            }

            result = multipart.finish();
            mResponse = multipart.getResponse();

            System.out.println("SERVER REPLIED:");
            System.out.println(multipart.getResponse());
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
        }

        return result;
    }

    int upload(String baseUrl, String token, File file, String cloudFileName,
               Boolean ownProduct, Boolean fromPaytools) {
        String requestURL = baseUrl + "/api/upload";

        int result = 503;

        try {
            MultipartUtility multipart = new
                    MultipartUtility(requestURL, mCharset, token);

            // The flag is inverted: ownProduct true sends concorrenza "0".
            multipart.addFormField("concorrenza", ownProduct ? "0" : "1");
            // Sent as "1" or "0"; both Boolean arguments are unboxed, so passing null throws
            // NullPointerException, which is not caught.
            multipart.addFormField("paytools", fromPaytools ? "1" : "0");

            // cloudFileName is handed to addFilePart together with the local file.
            multipart.addFilePart("file", file, cloudFileName);

            result = multipart.finish();
            mResponse = multipart.getResponse();

            System.out.println("SERVER REPLIED:");
            System.out.println(multipart.getResponse());

        } catch (IOException ex) {
            System.err.println(ex.getMessage());
        }

        return result;
    }

    /**
     * Worked example: an error code of "003" gives -1 - 3 = -4 and "000" gives -1, so any error
     * ends up below zero.
     */
    int getUploadResultCode() {
        /*
         * Upload result code.
         */

        try {
            JSONObject jObject  = new JSONObject(mResponse);

            String id;
            //{
            //"success":{"code":"0","message":"Caricamento completato."}
            //}
            try {
                id = jObject.getJSONObject("success").getString("code");
            } catch (JSONException e) {
                //Hp. sicuro c' error
                //{
                //"error":{"code":"000","message":"Rifiutato, si aspettava formato cfg."}
                //}
                return -1 - FormatUtils.parseInt(jObject.getJSONObject("error").getString("code"), 0);
            }
            // The code is read from "success"; an "error" code comes back below 0 (-1 - code), so
            // "000" is never taken for success "0". -1 is returned when the response is not JSON or
            // has neither code.
            return FormatUtils.parseInt(id, -1);
        } catch (JSONException e) {
            return -1; //un altro valore solo < 0
        }
    }

    /**
     * The file body lands in mResponse; saveFile writes it to disk afterwards.
     */
    int download(String baseUrl, String token, String configFilename) {
        return getRequest(baseUrl + "/api/download/" + configFilename, token);
    }

    /**
     * Truncates any existing file and writes the body with the platform default charset; returns
     * false only when opening or writing throws IOException.
     */
    boolean saveFile(File file) {
        try (FileOutputStream fos = new FileOutputStream(file, false)) {
            fos.write(mResponse.getBytes());
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    /**
     * The timestamp is sent as its decimal string.
     */
    int updateMacchina(String baseUrl, String token,
                       String machine, long tms) {
        String requestURL = baseUrl + "/api/updatemacchina";

        /*
         * Request result code.
         */
        int result = 503;

        try {
            MultipartUtility multipart = new
                    MultipartUtility(requestURL, mCharset, token);

            multipart.addFormField("macchina", machine);
            multipart.addFormField("timestamp", Long.toString(tms));

            result = multipart.finish();
            mResponse = multipart.getResponse();

            System.out.println("SERVER REPLIED:");
            System.out.println(multipart.getResponse());
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
        }

        return result;
    }

    /**
     * False both when the server reports no update and when the body is not JSON or lacks a
     * boolean "updated".
     */
    boolean getUpdateMacchinaResult() {
        try {
            JSONObject jObject  = new JSONObject(mResponse);
            return jObject.getBoolean("updated");
        } catch (JSONException e) {
            return false;
        }
    }

    int macchine(String baseUrl, String token) {
        return getRequest(baseUrl + "/api/macchine", token);
    }

    /**
     * Unlike getFileList, one entry without "codice" makes the whole result null instead of being
     * skipped.
     */
    ArrayList<String> getMachineList() {
        ArrayList<String> machines = new ArrayList<>();

        try {
            JSONObject jObject  = new JSONObject(mResponse);
            JSONArray jArray = jObject.getJSONArray("macchine");
            for (int i = 0; i < jArray.length(); i++) {
                machines.add(jArray.getJSONObject(i).getString("codice"));
            }

            return machines;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Each flag goes out as "1" or "0"; a null Boolean throws on unboxing.
     */
    int acceptterms(String baseUrl, String token,
                    Boolean terms, Boolean privacy) {
        String requestURL = baseUrl + "/api/acceptterms";

        /*
         * Request result code.
         */
        int result = 503;

        try {
            MultipartUtility multipart = new
                    MultipartUtility(requestURL, mCharset, token);

            multipart.addFormField("general", terms ? "1" : "0");
            multipart.addFormField("privacy", privacy ? "1" : "0");

            result = multipart.finish();
            mResponse = multipart.getResponse();

            System.out.println("SERVER REPLIED:");
            System.out.println(multipart.getResponse());
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
        }

        return result;
    }

    /**
     * Reads the same "updated" key as getUpdateMacchinaResult, with false on any JSON problem.
     */
    boolean getAcceptTermsResult() {
        try {
            JSONObject jObject  = new JSONObject(mResponse);
            return jObject.getBoolean("updated");
        } catch (JSONException e) {
            return false;
        }
    }
}
