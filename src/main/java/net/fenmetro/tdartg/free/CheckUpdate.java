/*
 * Checks a remote info file for a newer dictionary database, and in the same pass passes the
 * file's ad settings to AdsHelper. chk builds the info file's URL from the bundled download
 * location, fetches it with getPageByUrl, and pulls numeric fields out of it with regex. When the
 * server's version is newer than the local one, chk saves the new version and sizes to default
 * shared preferences and returns that version.
 */
package net.fenmetro.tdartg.free;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CheckUpdate {
    MyApplication myAppContext;
	
    public CheckUpdate(MyApplication myapp){
	myAppContext = myapp;
    }
    
    public int chk(AdsHelper ads){
        int ver, strVer, dbRet = 0;
        // ver becomes the larger of the database's stored version and the bundled dbversion
        // resource. Example: a database at 5 and a resource of 6 give 6. A server dbversion of 7
        // is then saved and returned, while 6 returns 0.
        ver = myAppContext.getDB().getCurrentDBVersion();
        strVer = Integer.parseInt(myAppContext.getString(R.string.dbversion));
		if (strVer > ver) {
			ver = strVer;
		}

		// The info file URL is built from the download location by swapping the host and replacing
		// the trailing numbered dict.db.zip path with dictshortinfo.xml.
		String dictshortinfourl = myAppContext.getString(R.string.dictweblocation).replaceAll("www.wordhub.example","www.wordbase.example");
		dictshortinfourl = dictshortinfourl.replaceAll("/([0-9]+)/dict.db.zip", "/dictshortinfo.xml");
		String xmlstr = getPageByUrl(dictshortinfourl);

		if (!xmlstr.equals("")) {
			// The body is parsed only when it looks like a complete resources XML file. Otherwise
			// the method returns 0.
			if (xmlstr.contains("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
					&& xmlstr.contains("</resources>")) {
				try {
					String strTemp = "";
					strTemp = xmlstr.replaceAll("(.*?)<string name=\"dbversion\">", "");
					strTemp = strTemp.replaceAll("</string>(.*)", "");
					dbRet = Integer.parseInt(strTemp);

					// to get db size-------------------------------------
					int dictdbsize=0, dictdbzipsize=0, imagessize=0;
					strTemp = xmlstr.replaceAll("(.*?)<string name=\"dictdbsize\">", "");
					strTemp = strTemp.replaceAll("</string>(.*)", "");
					dictdbsize = Integer.parseInt(strTemp);

					strTemp = xmlstr.replaceAll("(.*?)<string name=\"dictdbzipsize\">", "");
					strTemp = strTemp.replaceAll("</string>(.*)", "");
					dictdbzipsize = Integer.parseInt(strTemp);

					strTemp = xmlstr.replaceAll("(.*?)<string name=\"imagessize\">", "");
					strTemp = strTemp.replaceAll("</string>(.*)", "");
					imagessize = Integer.parseInt(strTemp);

					//to parse ads settings ----------------
					ads.getXMLAdsData(xmlstr);

					// The ad settings above were applied before this test, so they update even
					// when no newer database exists.
					if (dbRet > ver) {
						SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(myAppContext);
						SharedPreferences.Editor eInc = sharedPreferences.edit();

						eInc.putInt("updated_dbversion", dbRet);
						eInc.putInt("updated_dictdbsize", dictdbsize);
						eInc.putInt("updated_dictdbzipsize", dictdbzipsize);
						eInc.putInt("updated_imagessize", imagessize);

						eInc.commit();

						return dbRet;
					}
				}catch(Exception e){
					// Any missing or non-numeric field returns 0, the same result as no update.
					return 0;
				}
			}
		}
        return 0;
    }
    
    /**
     * Performs a blocking HTTP GET with headers that disable caching, and returns the body only
     * for status 200. Any other status or any exception gives an empty string.
     */
    public static String getPageByUrl(String urlStr) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet getMethod = new HttpGet(urlStr);
        getMethod.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        getMethod.setHeader("Pragma", "no-cache");
        getMethod.setHeader("Expires", "0");
        
        try {
            HttpResponse response = httpClient.execute(getMethod);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                HttpEntity res_entity = response.getEntity();
                InputStream in = res_entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder str = new StringBuilder();
                String line = null;
                // readLine drops line terminators, so the whole body becomes one line, which the
                // regex parsing in chk and getXMLAdsData relies on. The reader decodes with the
                // platform default charset.
                while((line = reader.readLine()) != null)
                {
                  str.append(line);
                }
                in.close();
                return str.toString();
            }
        }catch(Exception e){
            String errs = e.getMessage();
            Log.i("DICT", String.valueOf(errs));
            e.printStackTrace();
        } finally {
            // Runs on every path and shuts down the client's connections.
            httpClient.getConnectionManager().shutdown();
        }
        return "";
    }
}
