/*
 * Runs HTTP requests off the main thread with AsyncTask and hands each response body back as a
 * String through parserCallback, tagged with the identifier given to the start call. Each of the
 * four public start methods stores its arguments in shared fields and launches one task: a plain
 * GET, a URL-encoded POST, or one of two multipart POSTs. Cookies flow through a CookieManager
 * installed as the process default before a request; after a 200 reply its contents are saved as
 * one string through MySingleton, and the GET and upload tasks read that string back into a Cookie
 * header. A null url starts nothing, so the callback never fires.
 */
package com.norlarel.brandcreator.ApiConnect;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.norlarel.brandcreator.Singleton.Mprint;
import com.norlarel.brandcreator.Singleton.MySingleton;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Parser {

    /**
     * Request inputs shared by every task. Each start method overwrites them, and a task reads
     * them only while it runs. Starting a second request before the first finishes therefore makes
     * the first one use the newer values, including the identifier passed to the callback.
     */
    private String strIdentifier = null;
    private JSONObject csPostStrings = null;
    parserCallback csDelegate = null;
    private Context csCtx = null;
    private InputStream csStream = null;
    private Uri csVideoUri = null;

    private MySingleton csSingleton = null;

    /**
     * Created only by startSaveCookie. While it is still null, getCookieAndStore saves nothing.
     */
    private CookieManager cookieManager = null;

    //Cookies
    private void startSaveCookie(){

        // Once this manager is the default CookieHandler, HttpURLConnection records Set-Cookie
        // headers into it. It must be installed before the connection is opened, or that
        // response's cookies are missed. ACCEPT_ALL keeps cookies from any host.
        cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

    }

    /**
     * Saves the whole cookie list as its toString() text, such as "[a=b, c=d]" for two cookies,
     * which is the shape the request tasks later rewrite into a Cookie header. It needs a context
     * and at least one cookie; otherwise the stored value is left as it was.
     */
    private void getCookieAndStore(){

        if(csCtx!=null && cookieManager!=null && cookieManager.getCookieStore().getCookies().size() > 0){

            List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
            csSingleton = MySingleton.getSelf();
            csSingleton.storeCookies( csCtx, cookies.toString());
        }
    }



    /**
     * The context is used to read and store cookies through MySingleton and to open content Uris
     * for uploads.
     */
    public Parser(parserCallback delegate , Context context){
        csDelegate = delegate;
        csCtx = context;
    }

    /**
     * The task posts postStrings form-encoded and replaces the stored cookies with any the 200
     * response sets.
     */
    public void startLogin(String url , String identifier , JSONObject postStrings){
        if(url!=null){

            strIdentifier = identifier;
            csPostStrings = postStrings;

            StartLoginTask csParser = new StartLoginTask();
            csParser.execute(url);

        }
    }

    /**
     * postStrings must hold "screenname", "email" and "password". stream may be null. When it is
     * set, the task reads it to the end and does not close it.
     */
    public void startRegister(String url , String identifier , JSONObject postStrings , InputStream stream){
        if(url!=null){

            strIdentifier = identifier;
            csPostStrings = postStrings;
            csStream = stream;

            StartRegisterTask csParser = new StartRegisterTask();
            csParser.execute(url);

        }
    }

    /**
     * videoUri may be null, in which case only the text fields from postStrings are sent.
     */
    public void uploadAny(String url , String identifier , JSONObject postStrings , Uri videoUri , boolean isVideo){
        if(url!=null){

            strIdentifier = identifier;
            csPostStrings = postStrings;
            csVideoUri = videoUri;

            UploadAny csParser = new UploadAny();
            csParser.execute(url);

        }
    }

    /**
     * Sends a GET with no body. Only the identifier is taken from the caller; the shared post
     * fields are not read.
     */
    public void parseDatas(String url , String identity){

        if(url!=null){

            strIdentifier  = identity;
            StartParser csParser = new StartParser();
            csParser.execute(url);

        }
    }

    /**
     * Called on the main thread from onPostExecute. response is the body with its line breaks
     * removed, or null after a non-200 status or any exception.
     */
    public interface parserCallback {
        public void parserResponse(String response , String identifier);
    }

    /**
     * GET task. It attaches the stored cookies when there are any; otherwise it starts capturing
     * new ones.
     */
    private class StartParser  extends AsyncTask<String, Void , String >{

        @Override
        protected String doInBackground(String... params) {

            InputStream csStreamPriv = null;
            String strResponse = null;
            try {

                // A fresh CookieManager is installed only when nothing is stored yet. When a
                // cookie string exists, that string is sent instead, and any manager from an
                // earlier call stays the default.
                csSingleton = MySingleton.getSelf();
                String strNetCookie = csSingleton.getStoredCookies(csCtx);

                if(strNetCookie==null){
                    startSaveCookie();
                }


                String urlString = params[0];
                Mprint.doPrint("parser : url : started");
                Mprint.doPrint("parser : url : " + urlString);

                URL url = new URL(urlString);
                HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
                // Data must arrive within 10 s, and the connection must open within 15 s. Either
                // timeout throws, and the callback then gets null.
                urlConnection.setReadTimeout(10000 /* milliseconds */);
                urlConnection.setConnectTimeout(15000 /* milliseconds */);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(false);


                if(strNetCookie!=null){
                    // Stored cookies are a list's toString(): "[a=b, c=d]" -> "a=b; c=d"
                    if(strNetCookie.contains("[")){
                        strNetCookie = strNetCookie.replace("[", "");
                    }

                    if(strNetCookie.contains("]")){
                        strNetCookie = strNetCookie.replace("]", "");
                    }

                    if(strNetCookie.contains(",")){
                        strNetCookie = strNetCookie.replace(",", ";");
                    }
                    urlConnection.setRequestProperty("Cookie" , strNetCookie);


                }


                // With setDoOutput(false) and no method set, the request goes out as a GET.
                urlConnection.connect();

                // Any status but 200, including other 2xx codes, leaves strResponse null.
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    csStreamPriv  = urlConnection.getInputStream();

                    if(csStreamPriv!=null){
                        StringBuffer csBuffer = new StringBuffer();

                        InputStreamReader csReader = new InputStreamReader(csStreamPriv);
                        BufferedReader csBufferReader = new BufferedReader(csReader);

                        String strInputLine = null;

                        // readLine drops line terminators, so a body of "{\n\"a\":1\n}" comes back
                        // as "{\"a\":1}".
                        while((strInputLine = csBufferReader.readLine())!=null){
                            csBuffer.append(strInputLine);

                        }
                        strResponse = csBuffer.toString();
                    }

                    // Runs only on 200 and after the body is read, so the manager already holds
                    // whatever this response set.
                    getCookieAndStore();

                }else{
                    System.out.print("---> invalid status : " + responseCode);
                }


            }catch(Exception e){
                // Every failure, whether a bad URL, a timeout or an I/O error, ends here, and the
                // callback then receives null.
                Mprint.doPrint("parser : exception : " + e.toString());
            }


            return strResponse;
        }

        @Override
        protected void onPostExecute(String response) {
            // Runs on the main thread after doInBackground returns.
            super.onPostExecute(response);

            if(csDelegate!=null){
                csDelegate.parserResponse(response ,strIdentifier );
            }


        }
    }

    /**
     * Posts every key of csPostStrings as a text part, plus the content at csVideoUri as the
     * "cfile" part when it is set.
     */
    private class UploadAny extends AsyncTask<String, Void , String> {

        String strResponse = null;

        boolean isInvalidStatus = false;

        String twoHyphens = "--";
        /**
         * Built once per task object, which means once per uploadAny call, in the form
         * "*****<current millis>*****". No field value may contain this text, or the server would
         * split the body there.
         */
        String boundary =  "*****"+Long.toString(System.currentTimeMillis())+"*****";
        String lineEnd = "\r\n";

        int responseCode = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... params) {

            isInvalidStatus = false;
            String strResponse = null;

            InputStream inputStream = null;
            OutputStream outputStream = null;
            try{

                String mainUrl = params[0];
                Mprint.doPrint("uploading : url : " + mainUrl);

                URL csUrl  = new URL(mainUrl);
                HttpURLConnection connection = (HttpURLConnection)csUrl.openConnection();
                connection.setConnectTimeout(15000 /* milliseconds */);

                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);

                InputStream inputStreamPrivPhoto = null;
                // The Uri is opened before connect(), so one that cannot be opened throws before
                // any request is sent.
                if(csVideoUri!=null){
                    inputStreamPrivPhoto = csCtx.getContentResolver().openInputStream(csVideoUri);
                }
                outputStream = null;

                connection.setRequestMethod("POST");
                connection.setRequestProperty("Connection","Keep-Alive");
                connection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);

                csSingleton = MySingleton.getSelf();
                String strNetCookie = csSingleton.getStoredCookies(csCtx);
                // Same "[a=b, c=d]" to "a=b; c=d" rewrite as in StartParser. Every comma is
                // replaced, including any inside a cookie value. No stored cookie sends none.
                if(strNetCookie!=null){
                    if(strNetCookie.contains("[")){
                        strNetCookie = strNetCookie.replace("[", "");
                    }

                    if(strNetCookie.contains("]")){
                        strNetCookie = strNetCookie.replace("]", "");
                    }

                    if(strNetCookie.contains(",")){
                        strNetCookie = strNetCookie.replace(",", ";");
                    }
                    connection.setRequestProperty("Cookie" , strNetCookie);
                }

                connection.connect();

                // connect() has already run, and writing to this stream fills the request body
                // part by part.
                DataOutputStream outputStreamPriv = new DataOutputStream(connection.getOutputStream());
                // A null csPostStrings throws here, which ends the task with a null response.
                Mprint.doPrint(csPostStrings.toString());
                Iterator<String> iter = csPostStrings.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = csPostStrings.getString(key);

                    // Each field becomes one part. Key "n" with value "Bo" writes
                    // "--<boundary>\r\nContent-Disposition: form-data; name=\"n\"\r\nContent-Type:
                    // text/plain\r\n\r\nBo\r\n". writeBytes keeps only the low eight bits of each
                    // char, so characters above U+00FF are not sent as UTF-8.
                    outputStreamPriv.writeBytes(twoHyphens + boundary + lineEnd);
                    outputStreamPriv.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + lineEnd);
                    outputStreamPriv.writeBytes("Content-Type: text/plain" + lineEnd);
                    outputStreamPriv.writeBytes(lineEnd);
                    outputStreamPriv.writeBytes(value);
                    outputStreamPriv.writeBytes(lineEnd);
                }

                if(csVideoUri!=null){

                    outputStreamPriv.writeBytes(twoHyphens + boundary + lineEnd);
                    // The file part always uses the name "cfile", the filename "vid.mp4" and the
                    // type video/quicktime, whatever the Uri holds.
                    outputStreamPriv.writeBytes("Content-Disposition: form-data; name=\"cfile\"; filename=\"" + "vid" +".mp4"+"\"" + lineEnd);
                    outputStreamPriv.writeBytes("Content-Type: video/quicktime" + lineEnd);

                    outputStreamPriv.writeBytes( "Content-Transfer-Encoding: binary" + lineEnd);
                    outputStreamPriv.writeBytes(lineEnd);

                    byte[] buffer = new byte[1024];
                    int len;

                    // Copies 1 KiB at a time until read() returns -1.
                    while((len = inputStreamPrivPhoto.read(buffer)) != -1) {
                        outputStreamPriv.write(buffer, 0, len);
                    }

                    inputStreamPrivPhoto.close();
                    Mprint.doPrint("register photo uploaded");
                    outputStreamPriv.writeBytes(lineEnd);
                }

                // The closing delimiter "--<boundary>--\r\n" ends the multipart body.
                outputStreamPriv.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);


               // With no streaming mode set, HttpURLConnection holds the whole body in memory and
               // sends it here. A large file can therefore run out of memory, which the
               // OutOfMemoryError catch below turns into a null response.
               responseCode =  connection.getResponseCode();
               if(responseCode == 200) {
                   inputStream = connection.getInputStream();
                   if (inputStream != null) {
                       StringBuffer csBuffer = new StringBuffer();

                       InputStreamReader csReader = new InputStreamReader(inputStream);
                       BufferedReader csBufferReader = new BufferedReader(csReader);

                       String strInputLine = null;

                       while ((strInputLine = csBufferReader.readLine()) != null) {
                           csBuffer.append(strInputLine);

                       }
                       strResponse = csBuffer.toString();
                   }
               }else{
                   Mprint.doPrint("---> invalid status : " + responseCode);
                   isInvalidStatus = true;
               }

                if (outputStream != null) {
                    outputStream.close();
                }

                if (inputStream != null) {
                    inputStream.close();
                }


            }catch (Exception e){

                Mprint.doPrint("---> status error : " + e.toString());
                isInvalidStatus = true;

            }catch (OutOfMemoryError e){
                Mprint.doPrint("---> out of memory error : " + e.toString());
                isInvalidStatus = true;
            }


            return strResponse;
        }

        @Override
        protected void onPostExecute(String response) {
            // Runs on the main thread and passes the identifier as it stands when the task
            // finishes.
            super.onPostExecute(response);

            if(csDelegate!=null){
                csDelegate.parserResponse(response ,strIdentifier );
            }
        }
    }

    /**
     * Multipart registration POST. It sends a fixed field set built from csPostStrings, plus an
     * optional JPEG from csStream.
     */
    private class StartRegisterTask extends AsyncTask<String, Void , String > {

        String strResponse = null;

        boolean isInvalidStatus = false;

        String twoHyphens = "--";
        String boundary =  "*****"+Long.toString(System.currentTimeMillis())+"*****";
        String lineEnd = "\r\n";

        int responseCode = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... params) {
            isInvalidStatus = false;
            String strResponse = null;
            InputStream inputStream = null;

            try{

                OutputStream out = null;


                // Always installs a new manager, so the cookies of the registration reply are
                // captured. No Cookie header is sent.
                startSaveCookie();

                String mainUrl = params[0];
                Mprint.doPrint("register : url : " + mainUrl);
                URL csUrl  = new URL(mainUrl);
                HttpURLConnection httpConn = (HttpURLConnection)csUrl.openConnection();

                httpConn.setReadTimeout(10000 /* milliseconds */);
                httpConn.setConnectTimeout(15000 /* milliseconds */);
                httpConn.setDoInput(true);
                httpConn.setDoOutput(true);
                httpConn.setUseCaches(false);
                httpConn.setRequestMethod("POST");
                httpConn.setRequestProperty("Connection","Keep-Alive");
                httpConn.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
                httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);

                // The headers are fixed at this point. The body written below is sent when
                // getResponseCode runs.
                httpConn.connect();


                // A missing key makes getString throw JSONException. The task then ends with a
                // null response before any part is written.
                String strScreenName = csPostStrings.getString("screenname");
                String strEmail = csPostStrings.getString("email");
                String strPassword =  csPostStrings.getString("password");

                // These are parallel arrays: index i pairs a name with its value. For example, the
                // email is sent as both "email" and "email2", and the password as both "password1"
                // and "password2".
                String[] strParameters = {"screenname" , "email" , "email2" , "password1" , "password2" , "gen3ios" , "agent"};
                String[] strValues = {strScreenName , strEmail , strEmail , strPassword , strPassword , "1" , "bctool"};

                DataOutputStream outputStream = new DataOutputStream(httpConn.getOutputStream());

                for(int i = 0 ; i < strParameters.length ; i++){


                    // Same part layout as in UploadAny, with the same low-byte limit of writeBytes
                    // on non-Latin-1 text.
                    outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                    outputStream.writeBytes("Content-Disposition: form-data; name=\""+ strParameters[i] + "\"" + lineEnd);
                    outputStream.writeBytes("Content-Type: text/plain" + lineEnd);
                    outputStream.writeBytes(lineEnd);
                    outputStream.writeBytes(strValues[i]);
                    outputStream.writeBytes(lineEnd);

                }

                if(csStream!=null){

                    int maxBufferSize = 1024 * 1024;
                    outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                    // The picture goes under the part name "userpic" with the fixed filename
                    // "img.jpg". The stream is sent as it is, with no check that it holds JPEG
                    // data.
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"userpic\"; filename=\"" + "img" +".jpg"+"\"" + lineEnd);
                    outputStream.writeBytes("Content-Type: image/jpeg" + lineEnd);
                    outputStream.writeBytes( "Content-Transfer-Encoding: binary" + lineEnd);
                    outputStream.writeBytes(lineEnd);

                    // A 1 MiB (1024 * 1024 bytes) buffer; available() may report 0 on a stream that
                    // still has bytes, so it doesn't size the reads.
                    int bufferSize = maxBufferSize;
                    byte[] buffer = new byte[bufferSize];

                    int bytesRead = csStream.read(buffer, 0, bufferSize);

                    // The copy ends when read() returns -1 at the end of the stream.
                    while (bytesRead > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                        bytesRead = csStream.read(buffer, 0, bufferSize);
                    }

                    Mprint.doPrint("register photo uploaded");
                    outputStream.writeBytes(lineEnd);
                }


                // The closing "--<boundary>--" delimiter must follow the last part, or the server
                // cannot tell where the body ends.
                outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                // Only 200 counts as success. Any other status leaves the response null.
                responseCode =  httpConn.getResponseCode();
                if(responseCode == 200 ){
                    inputStream = httpConn.getInputStream();

                    if( inputStream != null) {
                        StringBuffer csBuffer = new StringBuffer();

                        InputStreamReader csReader = new InputStreamReader(inputStream);
                        BufferedReader csBufferReader = new BufferedReader(csReader);

                        String strInputLine = null;

                        while((strInputLine = csBufferReader.readLine())!=null){
                            csBuffer.append(strInputLine);
                        }
                        strResponse = csBuffer.toString();
                    }

                    // Saves the cookies this registration reply set, replacing the stored string
                    // when there is at least one.
                    getCookieAndStore();

                }else{
                    Mprint.doPrint("---> invalid status : " + responseCode);
                    isInvalidStatus = true;
                }

                if (out != null) {
                    out.close();
                }

                if (inputStream != null) {
                    inputStream.close();
                }


            }catch (Exception e){

                Mprint.doPrint("---> status error : " + e.toString());
                isInvalidStatus = true;

                // The stack trace goes to standard error in addition to the Mprint line.
                e.printStackTrace();
            }


            return strResponse;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            if(csDelegate!=null){
                csDelegate.parserResponse(response ,strIdentifier );
            }
        }
    }

    /**
     * Sends csPostStrings as a URL-encoded form POST and saves any cookies set by a 200 response.
     */
    private class StartLoginTask extends AsyncTask<String, Void , String > {

        String strResponse = null;

        boolean isInvalidStatus = false;
        int responseCode = 0;

        @Override
        protected String doInBackground(String... params) {
            isInvalidStatus = false;
            String strResponse = null;
            InputStream inputStream = null;

            try{


                // A new default manager is installed before the connection opens, so the login
                // reply's cookies are captured. No stored cookie is sent.
                startSaveCookie();


                String mainUrl = params[0];
                Iterator<String> keys = csPostStrings.keys();

                String postStr = "";
                // Joins the percent-encoded pairs with "&", e.g. {"u":"a","p":"b&c"} gives
                // "u=a&p=b%26c". Pair order follows JSONObject.keys().
                while(keys.hasNext()){
                    if(postStr.length() > 0){
                        postStr = postStr + "&";
                    }
                    String key = keys.next();
                    postStr = postStr +  URLEncoder.encode(key, "UTF-8") + "=" +  URLEncoder.encode(csPostStrings.getString(key), "UTF-8");
                }


                URL csUrl  = new URL(mainUrl);
                HttpURLConnection httpConn = (HttpURLConnection)csUrl.openConnection();

                httpConn.setReadTimeout(10000 /* milliseconds */);
                httpConn.setConnectTimeout(15000 /* milliseconds */);
                httpConn.setDoInput(true);
                httpConn.setDoOutput(true);

                Mprint.doPrint("login : url : " + mainUrl);

                httpConn.setRequestProperty("content-type" , "application/x-www-form-urlencoded");
                // The URL-encoded text is pure ASCII, so its byte count equals its length:
                // "u=a&p=b%26c" gives 11.
                httpConn.setRequestProperty("Content-Length", "" + postStr.getBytes().length);
                httpConn.setRequestMethod("POST");
                // The method and headers must be set before connect(). After it, they can no
                // longer be changed.
                httpConn.connect();

                OutputStream os = new BufferedOutputStream(httpConn.getOutputStream());
                // The full body is written and flushed before getResponseCode, which sends it and
                // waits for the reply.
                os.write(postStr.getBytes());
                os.flush();

                responseCode = httpConn.getResponseCode();
                if(responseCode == 200 ){
                    inputStream = httpConn.getInputStream();

                    if( inputStream != null) {
                        StringBuffer csBuffer = new StringBuffer();

                        InputStreamReader csReader = new InputStreamReader(inputStream);
                        BufferedReader csBufferReader = new BufferedReader(csReader);

                        String strInputLine = null;

                        while((strInputLine = csBufferReader.readLine())!=null){
                            csBuffer.append(strInputLine);
                        }
                        strResponse = csBuffer.toString();
                    }


                    // Only the header names are logged. The cookies themselves are taken from the
                    // manager by getCookieAndStore.
                    Map<String , List<String>> cookie =   httpConn.getHeaderFields();
                    Mprint.doPrint("cookie : "+cookie.keySet().toString());

                    getCookieAndStore();

                }else{
                    // Any status but 200 leaves the response null.
                    Mprint.doLogd(" invalid status : " + responseCode);
                    isInvalidStatus = true;
                }

                if (os != null) {
                    os.close();
                }

                if (inputStream != null) {
                    inputStream.close();
                }


            }catch (Exception e){

                // Catches JSONException from getString, encoding errors, timeouts and I/O errors
                // alike, and the callback then gets null.
                System.out.print("---> status error : " + e.toString());
                isInvalidStatus = true;

                e.printStackTrace();
            }


            return strResponse;
        }

        @Override
        protected void onPostExecute(String response) {
            // Runs on the main thread and passes the identifier as it stands when the task
            // finishes.
            super.onPostExecute(response);

            if(csDelegate!=null){
                csDelegate.parserResponse(response ,strIdentifier );
            }
        }
    }

}
