/*
 * Fetches weather content for a location code from the service whose base address is the
 * url_weather string resource. It saves the result under the app's files directory as <content
 * code>/<lowercased code>.tlc, after putting each known field key on its own line. It returns
 * false only when the request or read fails. A write failure is logged and still returns true.
 */
package com.wellatix.android.guide.tlc;

import android.content.Context;
import android.util.Log;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.gttg.TTG_App;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 *          for downloading and converting weather content
 * 
 */
public class ContentFromWetterInterface {

    public static final String URL = "https://myguide.example:8099/GuideService/service";

    private static final int TIMEOUT = 8000;

    public static boolean getTravelItemAndSafe(Context pContext, String pCode, boolean pTest) {
        
        // Used as is, with no mapping, so an empty language code produces a URL ending in "/".
        String language = Locale.getDefault().getLanguage();
       
        URL url;
        URLConnection connection;

        BufferedReader reader;

        String line;
        String response = "";
        
        try {

            url = new URL(pContext.getString(R.string.url_weather) + "weather/" + pCode + "/" + language);
            connection = url.openConnection();
            connection.setReadTimeout(TIMEOUT);
            connection.setConnectTimeout(TIMEOUT);

            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            try {

            while ((line = reader.readLine()) != null) {
                // Lines are joined with no separator, so the response's line breaks are lost, and
                // the key replacements below restore the line structure.
                response += line;
            }
            } finally {
                // Closes the reader even when reading throws; that exception still reaches the
                // outer catch and returns false.
                reader.close();
            }
            Log.d("Response: ", response);

        } catch (Exception ioe) {
            Log.d("Error", "Internet Connection" + ioe.getClass().toString() + ioe.getMessage());
            
                return false;
            

            
        }

        // save data in unpacked TTG App (tlc)
        FileOutputStream fos = null;
        try {

            // Example: content code "xy" and pCode "AB" give "xy/ab.tlc" under getFilesDir().
            String unpackedFileName = String.valueOf(TTG_App.loadProp(pContext, TTG_App.PROP_CONTENTCODE));
            unpackedFileName = unpackedFileName+"/"+(pCode.toLowerCase())+ ".tlc";
            // The content code directory is not created here. If it is missing, the constructor
            // throws FileNotFoundException, which is caught below, and the method still returns
            // true.
            fos = new FileOutputStream(new File(pContext.getFilesDir(), unpackedFileName));
            OutputStreamWriter out = new OutputStreamWriter(fos, "UTF-8");
            BufferedWriter bufWriter = new BufferedWriter(out, 4096);

            String lineToWrite = response.replace("headline=", "\nheadline=");
            lineToWrite = lineToWrite.replace("cat=", "\ncat=");
            lineToWrite = lineToWrite.replace("beschreibung=", "\nbeschreibung=");
            lineToWrite = lineToWrite.replace("type=", "\ntype=");
            lineToWrite = lineToWrite.replace("NEXT=NEXT", "\nNEXT=NEXT");
            bufWriter.write(lineToWrite);
            bufWriter.close();
            fos.close();
        } catch (IOException e) {
            // The message names pCode as given, without the directory or lowercasing.
            Log.e(TravelContentRepository.class.getName(), "failed to write tlc file: " + pCode + ".tlc", e);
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
