/*
 * Downloads a share image in the background and hands the bitmap to the handler on the UI thread.
 * The image URL combines a base from the kvk.images system property with both team ids from the
 * Match and both predicted scores from the Prognose.
 */
package com.wellevel.kvk.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.wellevel.kvk.model.Match;
import com.wellevel.kvk.model.Prognose;
import com.wellevel.kvk.model.User;
import com.wellevel.kvk.task.handler.IGetFacebookShareImageTaskHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class GetFacebookShareImageTask extends AsyncTask< String, Void, Bitmap> {
    private IGetFacebookShareImageTaskHandler _handler;
    private User _user;
    private Match _match;
    private Prognose _prognose;

    public GetFacebookShareImageTask(IGetFacebookShareImageTaskHandler handler, Prognose prognose, Match match) {
        this._match = match;
        this._prognose = prognose;
        this._handler = handler;
    }

    @Override
    protected Bitmap doInBackground( String... msg ) {
        Bitmap bmp = null;

        try {
            // For example, team ids "3" and "8" with a predicted 2-1 add
            // team_home=3&team_away=8&score_home=2&score_away=1 after the base and "?".
            String imageUrl =   System.getProperty("kvk.images", "http://images.example/v2.0/image.php") + "?" +
                                "team_home="+this._match.homeTeam.id+"&team_away="+this._match.visitTeam.id+"&" +
                                "score_home="+this._prognose.scoreHome+"&score_away="+this._prognose.scoreVisit;
            URL url = new URL(imageUrl);
            URLConnection con = url.openConnection();
            InputStream in = con.getInputStream();

            bmp = BitmapFactory.decodeStream(in);
        } catch (MalformedURLException ex) {
        } catch (IOException ex) {
        }

        return  bmp;
    }


    @Override
    protected void onPostExecute(Bitmap bitmap){
        // Receives null when the URL is bad, the download fails or the data does not decode, since
        // each of those leaves bmp null.
        this._handler.onImageLoaded(bitmap);
    }
}
