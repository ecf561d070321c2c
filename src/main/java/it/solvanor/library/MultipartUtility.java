package it.solvanor.library;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This utility class provides an abstraction layer for sending multipart HTTP
 * POST requests to a web server.
 */
public class MultipartUtility {
    /**
     * Separates the parts of the body, so it must not occur inside any field value or file
     * content. It is built once per instance from the current time in milliseconds, for example
     * "===1700000000000===".
     */
    private final String mBoundary;

    private HttpURLConnection    mHttpConn;
    private String              mCharset;
    private OutputStream        mOutputStream;
    private PrintWriter         mWriter;

    private static final String LINE_FEED = "\r\n";

    private String              mResponse;

    public String getResponse() {
        return mResponse;
    }


    /**
     * This constructor initializes a new HTTP POST request with content type
     * is set to multipart/form-data
     * @param requestURL
     * @param charset
     * @param jwt bearer token, or null to send no authorization header
     * @throws IOException
     */
    public MultipartUtility(String requestURL, String charset, String jwt)
            throws IOException {
        mCharset = charset;
        
        // creates a unique boundary based on time stamp
        mBoundary = "===" + System.currentTimeMillis() + "===";
        
        URL url = new URL(requestURL);
        // Every request property must be set before getOutputStream() below, because that call
        // connects and the headers can no longer change.
        mHttpConn = (HttpURLConnection) url.openConnection();
        mHttpConn.setUseCaches(false);
        mHttpConn.setRequestMethod("POST");
        mHttpConn.setDoOutput(true); // indicates POST method
        // Authorization and Accept are sent only when a token is given. With a null jwt neither
        // header is sent.
        if (jwt != null) {
            mHttpConn.setRequestProperty("Authorization", "Bearer " + jwt);
            mHttpConn.setRequestProperty("Accept", "application/json");
        }
        mHttpConn.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=" + mBoundary);
        mOutputStream = mHttpConn.getOutputStream();
        // Autoflush applies only to println, printf and format, not to append. This is why each
        // writer method flushes explicitly.
        mWriter = new PrintWriter(new OutputStreamWriter(mOutputStream, mCharset),
                true);
    }

    /**
     * Adds a form field to the request
     * @param name field name
     * @param value field value
     */
    public void addFormField(String name, String value) {
        // Part layout: boundary line, headers, blank line, value, CRLF.
        mWriter.append("--" + mBoundary + LINE_FEED);
        mWriter.append("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED);
        mWriter.append("Content-Type: text/plain; charset=" + mCharset +
                LINE_FEED);
        mWriter.append(LINE_FEED);
        mWriter.append(value).append(LINE_FEED);
        mWriter.flush();
    }

    /**
     * Adds a upload file section to the request
     * @param fieldName name attribute in <input type="file" name="..." />
     * @param uploadFile a File to be uploaded
     * @throws IOException
     */
    public void addFilePart(String fieldName, File uploadFile,
                            String fileName)
            throws IOException {
        mWriter.append("--" + mBoundary + LINE_FEED);
        mWriter.append("Content-Disposition: form-data; name=\"" + fieldName
                + "\"; filename=\"" + fileName
                + "\""           + LINE_FEED);
        mWriter.append(LINE_FEED);
        // The text must be flushed before raw bytes go to mOutputStream. Otherwise buffered header
        // text could land after the file content.
        mWriter.flush();

        // The file bytes are copied unchanged in 4096-byte chunks, bypassing the charset encoding
        // of the writer.
        FileInputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                mOutputStream.write(buffer, 0, bytesRead);
            }
            mOutputStream.flush();
        } finally {
            inputStream.close();
        }
        
        // This CRLF ends the file content before the next boundary.
        mWriter.append(LINE_FEED);
        mWriter.flush();
    }

    /**
     * Adds a header field to the request.
     * @param name - name of the header field
     * @param value - value of the header field
     */
    public void addHeaderField(String name, String value) {
        // This line goes into the request body, not into the HTTP headers, which are already fixed
        // once the output stream is open.
        mWriter.append(name + ": " + value + LINE_FEED);
        mWriter.flush();
    }

    /**
     * Completes the request and receives response from the server.
     * The response body (or the error body) is available through getResponse().
     * @return the HTTP status code returned by the server
     * @throws IOException
     */
    public int  finish()
            throws IOException {
        int response;
        mWriter.append(LINE_FEED).flush();
        mWriter.append("--" + mBoundary + "--" + LINE_FEED);
        // Closing the writer flushes any buffered text and closes the body before the response is
        // read.
        mWriter.close();
        // checks server's status code first
        StringBuilder line = new StringBuilder("");
        mResponse = "";
        // Only 200 and 201 are read from the input stream. Other codes read the error stream,
        // which can be null; in that case the response stays empty.
        response = mHttpConn.getResponseCode();
        if (response == HttpURLConnection.HTTP_OK ||
            response == HttpURLConnection.HTTP_CREATED) { // success
            // Lines are joined without separators, and the platform default charset is used, not
            // mCharset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                mHttpConn.getInputStream()));
            String responseString;

            while ((responseString = reader.readLine()) != null) {
                line.append(responseString);
            }
            reader.close();
            mHttpConn.disconnect();
        }
        else {
            InputStream error_stream = mHttpConn.getErrorStream();
            if (error_stream != null) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(error_stream));
                String responseString;
                while ((responseString = bufferedReader.readLine()) != null) {
                    line.append(responseString);
                }
                bufferedReader.close();
            }
            mHttpConn.disconnect();
            
        }
        // After finish(), getResponse() is never null; it is an empty string when there is no
        // body.
        mResponse = line.toString();
        return response;
    }
}
