/*
 * Builds a profile screen whose only filled view is an image. onCreateView inflates the layout,
 * looks up the ImageView and asks an ImageThreadLoader for a fixed remote picture. The bitmap is
 * set either from the value loadImage returns or later from its listener callback.
 */
package com.wellevel.kvk.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.wellevel.kvk.R;
import com.wellevel.kvk.utilities.ImageThreadLoader;

import java.net.MalformedURLException;

public class ProfileFragment extends Fragment{
    private static final String TAG = "ProfileFragment";
    private ImageThreadLoader imageLoader = new ImageThreadLoader();

    /**
     * Android re-creates fragments through a public no-argument constructor, so this one must stay
     * even though it is empty.
     */
    public ProfileFragment(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profile_fragment, container, false);
        ImageView image;
        String imageURL = null;
        Bitmap cachedImage = null;

        try{
            image = (ImageView) rootView.findViewById(R.id.profileImage);
        }catch(ClassCastException e){
            Log.e(TAG, "Your layout must provide an image and a text view with ID's icon and text.", e);
            // Rethrown after logging, so a layout whose profileImage is not an ImageView fails
            // here instead of later.
            throw e;
        }

        try{
            imageURL = "https://graph.facebook.com/100000000/picture?height=300&type=normal&width=300";
            cachedImage = imageLoader.loadImage(imageURL, new ImageThreadLoader.ImageLoadedListener() {
                public void imageLoaded(Bitmap imageBitmap) {
                    image.setImageBitmap(imageBitmap);
                }
            });

        } catch (MalformedURLException e){
            Log.e(TAG, "Bad remote image URL: " + imageURL, e);
        } catch (Exception e){
            // Any other failure is only logged, and the view is still returned with whatever image
            // the layout holds.
            Log.e(TAG, "Exception: " + imageURL, e);
        }

        // if we have a cached/resource image then we use it
        if(cachedImage != null){
            image.setImageBitmap(cachedImage);
        }

        return rootView;
    }

    public void refresh(){

    }
}
