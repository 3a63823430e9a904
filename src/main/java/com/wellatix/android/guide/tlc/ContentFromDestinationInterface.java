/*
 * Downloads the list of additional destinations from a fixed HTTP service and saves it as
 * otherDestinations.tlc in the app's private files. Both overloads follow the same steps. They
 * build the URL with a language parameter, join the response lines with newlines, and insert a
 * newline before each known field key. Then they write the result as UTF-8, replacing the earlier
 * file. They differ on network failure: the one-argument form opens the main menu activity with an
 * "Internet" extra, and the boolean form returns false. A failure while writing is only logged.
 */
package com.wellatix.android.guide.tlc;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.wellatix.android.guide.helper.MenuHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 *         for downloading additional destinations
 * 
 */
public class ContentFromDestinationInterface {

    /**
     * Ends inside a query string, so the "&lang=" parameter is appended directly.
     */
    public static final String URL = "http://guide-dev.example:8080/GoogleMapsServer/service?request_id=destination&platform=android";

    /**
     * Milliseconds, used for both connect and read timeouts.
     */
    private static final int TIMEOUT = 8000;

    public static void getTravelItemAndSafe(Context pContext) {

        // Only "de" is kept, and any other language, such as "fr" or an empty code, becomes "en",
        // giving "&lang=en".
        String language = Locale.getDefault().getLanguage();
        if (language != null && !language.equals("de")) {
            language = "en";
        }
        language = "&lang=" + language;
        URL url;
        URLConnection connection;

        BufferedReader reader = null;

        String line;
        String response = "";
        try {

            url = new URL(URL + language);
            connection = url.openConnection();
            connection.setReadTimeout(TIMEOUT);
            connection.setConnectTimeout(TIMEOUT);

            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            // Lines are joined with "\n" and no trailing newline; the first line gets no leading
            // newline.
            while ((line = reader.readLine()) != null) {
                if (response.length() != 0)
                    response += "\n" + line;
                else
                    response += line;
            }

        } catch (Exception ioe) {
            Log.d("Error", "Internet Connection" + ioe.getClass().toString() + ioe.getMessage());

            // On a network failure the main menu is opened with an "Internet" extra and the method
            // returns without writing, keeping any earlier file.
            Intent intent = new Intent(pContext, MenuHelper.MainMenu);
            intent.putExtra("Internet", "Internet Problem");

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                pContext.startActivity(intent);
            } catch (Exception e1) {
                // fall back to the same activity class within this package
                String coName = intent.getComponent().getClassName();
                // Example: package "a.b" and component "x.y.MainMenu" give class "a.b.MainMenu".
                // If this second start also fails, its exception leaves the method.
                intent.setClassName(pContext.getPackageName(),
                        pContext.getPackageName() + coName.substring(coName.lastIndexOf(".")));
                pContext.startActivity(intent);

            }
            return;

        } finally {
            // Runs on the early return after a network failure as well as on success.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        // save data in unpacked tlc file
        FileOutputStream fos = null;
        try {
            String fileName = "otherDestinations.tlc";
            // MODE_PRIVATE truncates any existing file, so an empty response still replaces
            // earlier content with an empty file.
            fos = pContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            OutputStreamWriter out = new OutputStreamWriter(fos, "UTF-8");
            BufferedWriter bufWriter = new BufferedWriter(out, 4096);
            // Puts each field key, with its "=", on its own line.
            String lineToWrite = response.replace("headline=", "\nheadline=");
            // Example: "headline=Dublincat=Ireland" becomes "\nheadline=Dublin\ncat=Ireland".
            // Plain substring replacement also splits any longer key that ends in one of these,
            // such as "subtype=" into "sub\ntype=".
            lineToWrite = lineToWrite.replace("cat=", "\ncat=");
            lineToWrite = lineToWrite.replace("beschreibung=", "\nbeschreibung=");
            lineToWrite = lineToWrite.replace("type=", "\ntype=");
            lineToWrite = lineToWrite.replace("NEXT=NEXT", "\nNEXT=NEXT");
            Log.d("linetowrite", " " + lineToWrite);
            bufWriter.write(lineToWrite);

            // Closing the BufferedWriter flushes it and closes fos; the close in finally then
            // repeats it harmlessly.
            bufWriter.close();
            fos.close();
        } catch (IOException e) {
            // Once the file is opened it is already truncated, so a write error can leave it empty
            // or partly written.
            Log.e(TravelContentRepository.class.getName(), "failed to write tlc file: " + "otherDestinations.tlc", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Returns false only when connecting or reading fails. A write failure is logged and still
     * returns true.
     */
    public static boolean getTravelItemAndSafe(Context pContext, boolean pTest) {
        String language = Locale.getDefault().getLanguage();
        if (language != null && !language.equals("de")) {
            language = "en";
        }
        language = "&lang=" + language;
        URL url;
        URLConnection connection;

        BufferedReader reader = null;

        String line;
        String response = "";
        try {

            url = new URL(URL + language);
            connection = url.openConnection();
            connection.setReadTimeout(TIMEOUT);
            connection.setConnectTimeout(TIMEOUT);

            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            while ((line = reader.readLine()) != null) {
                if (response.length() != 0)
                    response += "\n" + line;
                else
                    response += line;
            }
            Log.d("Response: ", response);

        } catch (Exception ioe) {
            Log.d("Error", "Internet Connection" + ioe.getClass().toString() + ioe.getMessage());

            return false;

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        // save data in unpacked tlc file
        FileOutputStream fos = null;
        try {
            fos = pContext.openFileOutput("otherDestinations.tlc", Context.MODE_PRIVATE);
            OutputStreamWriter out = new OutputStreamWriter(fos, "UTF-8");
            BufferedWriter bufWriter = new BufferedWriter(out, 4096);

            String lineToWrite = response.replace("headline=", "\nheadline=");
            lineToWrite = lineToWrite.replace("cat=", "\ncat=");
            lineToWrite = lineToWrite.replace("beschreibung=", "\nbeschreibung=");
            lineToWrite = lineToWrite.replace("type=", "\ntype=");
            lineToWrite = lineToWrite.replace("NEXT=NEXT", "\nNEXT=NEXT");
            bufWriter.write(lineToWrite);
            bufWriter.close();
            if (fos != null)
                fos.close();
        } catch (IOException e) {
            Log.e(TravelContentRepository.class.getName(), "failed to write tlc file: " + "otherDestinations.tlc", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return true;

    }

}
