/*
 * Fetches a VAST XML document asynchronously with OkHttp, parses it with DOM and fills one Preroll
 * with the wrapped ad tag URI, the first impression URL and tracking URLs grouped by event. The
 * parse method returns at once with null, and the result reaches the caller only through the
 * ResponseListener, which runs on OkHttp's callback thread. The Preroll and the firstVastParsed
 * flag live as long as the parser, so repeated parse calls append to the same lists and share one
 * success flag.
 */
package com.belroto.core.adlib.parser;

import android.app.Activity;

import com.belroto.core.adlib.model.Preroll;
import com.belroto.core.dblib.LocalStorage;

import java.io.IOException;
import java.io.StringReader;
import java.util.Calendar;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.acra.ACRA;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ImaVastParser {
    Activity activity;
    OkHttpClient okHttpClient;

    long start;
    /**
     * Created once in the constructor, so every parse adds its URLs to this same instance's lists
     * rather than to a fresh one.
     */
    Preroll preroll;
    LocalStorage localStorage;
    ResponseListener listener;

    /**
     * Set only after a full read succeeds and never reset, so after one success every later
     * parseComplete call passes this check.
     */
    boolean firstVastParsed=false;

    HashMap<String,HashMap<String,Cookie>> cookies;

    public interface Listener {

    }

    public ImaVastParser(Activity activity, OkHttpClient okHttpClient, LocalStorage localStorage, HashMap<String,HashMap<String,Cookie>> cookies){
        this.okHttpClient = okHttpClient;
        this.activity = activity;
        this.localStorage = localStorage;
        this.cookies = cookies;

        // The Preroll receives the same client, storage and cookie map, so cookies it handles are
        // shared with the caller's map.
        preroll = new Preroll(okHttpClient,localStorage,cookies);
    }

    public Preroll parse(String url){
        try{
            start = Calendar.getInstance().getTimeInMillis();
            Request request = new Request.Builder().url(url).build();

            // Runs the request off the calling thread, so everything in the callback, including
            // the listener calls, happens after parse has returned.
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // error
                    if(listener != null) listener.onError(e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The whole body is read into memory as one string before parsing.
                    String responseStr = response.body().string();
                    response.body().close();

                    // parse vast xml
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

                    // do not resolve external entities from the remote xml
                    dbf.setExpandEntityReferences(false);
                    // A parser that rejects these features throws here, and the failure is
                    // ignored, so parsing continues with that parser's default entity handling.
                    try {
                        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (ParserConfigurationException ignored) {
                    }

                    Document doc = null;
                    DocumentBuilder db;
                    try
                    {
                        db = dbf.newDocumentBuilder();
                        InputSource is = new InputSource();
                        is.setCharacterStream(new StringReader(responseStr));

                        doc = db.parse(is);
                        // Merges adjacent text nodes so each getTextContent below yields one
                        // string to trim.
                        doc.getDocumentElement().normalize();
                    }
                    catch (Exception e)
                    {
                        // Reported to ACRA only when the setting is exactly "all". Either way doc
                        // stays null, no Preroll field is set and the listener gets the error.
                        if (!localStorage.getString("settings.crashReporting.url","").equals("") && localStorage.getString("settings.crashReporting.url","").equals("all")) {
                            ACRA.getErrorReporter().handleException(e);
                        }
                        if(listener != null) listener.onError(e);
                    }

                    // preroll
                    if(doc != null){
                        // A missing element ends the reading, and the listener gets the error.
                        try {
                            // The first child of the document is taken as the root; if a comment
                            // or doctype comes first, the cast throws and the catch below reports
                            // it.
                            Element vast = (Element) doc.getChildNodes().item(0);
                            // Searches all descendants, so only the first Ad in document order is
                            // read; a missing element gives null and the next call throws into the
                            // catch.
                            Element ad = (Element) vast.getElementsByTagName("Ad").item(0);

                            Element vastAdTagUri = (Element) ad.getElementsByTagName("VASTAdTagURI").item(0);
                            preroll.imaString = vastAdTagUri.getTextContent().trim();

                            Element impression = (Element) ad.getElementsByTagName("Impression").item(0);
                            // Only the first Impression element is recorded, even when the Ad
                            // holds several.
                            preroll.impressions.add(impression.getTextContent().trim());

                            Element creatives = (Element) ad.getElementsByTagName("Creatives").item(0);
                            Element creative = (Element) creatives.getElementsByTagName("Creative").item(0);
                            Element linear = (Element) creative.getElementsByTagName("Linear").item(0);
                            Element trackingEvents = (Element) linear.getElementsByTagName("TrackingEvents").item(0);

                            // Takes Tracking elements at any depth below the first TrackingEvents.
                            NodeList trackings = trackingEvents.getElementsByTagName("Tracking");

                            Element tracking;
                            for(int i=0; i<trackings.getLength(); i++){
                                tracking = (Element) trackings.item(i);

                                // A Tracking without an event attribute yields an empty string,
                                // which, like any event name not listed, matches no case and is
                                // skipped.
                                switch (tracking.getAttribute("event")){
                                    case "start":
                                        preroll.starts.add(tracking.getTextContent().trim());
                                        break;
                                    case "firstQuartile":
                                        preroll.firstQuartiles.add(tracking.getTextContent().trim());
                                        break;
                                    case "midpoint":
                                        preroll.midpoints.add(tracking.getTextContent().trim());
                                        break;
                                    case "thirdQuartile":
                                        preroll.thirdQuartiles.add(tracking.getTextContent().trim());
                                        break;
                                    case "complete":
                                        preroll.completes.add(tracking.getTextContent().trim());
                                        break;
                                    case "skip":
                                        preroll.skips.add(tracking.getTextContent().trim());
                                        break;
                                }
                            }

                            // Reached only if every step above succeeded; on failure, fields
                            // already assigned to preroll keep their values.
                            firstVastParsed = true;
                        } catch (Exception e) {
                            if(listener != null) listener.onError(e);
                        }
                    }

                    // complete
                    parseComplete();
                }
            });
        }
        catch (Exception e){
            // Only errors raised while building or enqueueing the request end up here, such as an
            // invalid URL. The callback reports its own errors to onError.
            if(listener != null) listener.onError(e);
            e.printStackTrace();
        }

        // Always null, whether or not the request was enqueued; the Preroll arrives through
        // onResponse.
        return null;
    }

    /**
     * Runs after every response, even one whose parsing failed, and delivers only when some parse
     * has succeeded and a listener is set.
     */
    public void parseComplete(){
        if(firstVastParsed && listener!=null){
            preroll.isImaAd=true;
            listener.onResponse(preroll);
        }
    }

    public interface ResponseListener {
        void onResponse(Preroll preroll);
        void onError(Exception e);
    }

    /**
     * Must be set before the response arrives; with no listener, results and errors are dropped
     * without notice.
     */
    public void setResponseListener(ResponseListener listener){
        this.listener = listener;
    }
}
