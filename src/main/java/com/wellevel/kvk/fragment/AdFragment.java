/*
 * Fills an ad slot for a named screen. The slot shows the first HTML ad whose regions include that
 * screen in a WebView, or otherwise falls back to a Google Mobile Ads AdView. Ads are loaded once
 * through LoadAdTask, whose callback onAdsLoaded stores them. Later calls to set_settings reuse
 * the stored ads. A touch on an HTML ad sends a click tracking event with that ad's id.
 */
package com.wellevel.kvk.fragment;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.wellevel.kvk.R;
import com.wellevel.kvk.model.Ad;
import com.wellevel.kvk.model.HtmlAdModel;
import com.wellevel.kvk.model.User;
import com.wellevel.kvk.task.LoadAdTask;
import com.wellevel.kvk.task.SendTrackEventMessage;
import com.wellevel.kvk.task.handler.ILoadAdTaskCompletedHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AdFragment extends Fragment implements ILoadAdTaskCompletedHandler {
	private OnFragmentInteractionListener mListener;
	private WebView wvAds;
	/**
	 * Created empty in onCreateView. That means set_settings may only be called after the view
	 * exists, or the size check throws.
	 */
	private List<Ad> _adCollection; 
	private User _user;
	/**
	 * The screen name, matched against each HTML ad's regions.
	 */
	private String _currentView;
	/**
	 * The ad now shown in the WebView; the touch listener reads it to find the id it reports.
	 */
	private Ad _currentAd;
	
    public static AdFragment newInstance(String param1, String param2) {
    	AdFragment fragment = new AdFragment();
    	return fragment;
    }
    
    public AdFragment() {
    	
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    /**
     * When no ads are stored yet, this starts a load whose result arrives in onAdsLoaded.
     * Otherwise it picks again from the stored ads for the new view.
     */
    public void set_settings(User user, String currentView){
    	this._user = user;
    	_currentView = currentView;
    	
    	if(_adCollection.size() == 0){
    		new LoadAdTask(this, _user, _currentView).execute();
    	}
    	else{
    		showAds();
    	}    	
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.fragment_ad, container, false);
    	_adCollection = new ArrayList<Ad>();
    	
    	// This is a local variable; the wvAds field is set later in showAds, which looks the view
    	// up through the activity.
    	WebView wvAds = (WebView)rootView.findViewById(R.id.wvAds);
    	wvAds.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	// Sends a click event when a touch on the WebView begins, so one tap or scroll counts
            	// once. Returning false lets the WebView still handle the touch.
            	if (event.getAction() == MotionEvent.ACTION_DOWN && _currentAd instanceof HtmlAdModel) {
            		List<NameValuePair> trackEventMessage = new ArrayList<NameValuePair>();
            		HtmlAdModel htmlAdModel = (HtmlAdModel)_currentAd;
            		
            		trackEventMessage.add(new BasicNameValuePair("adId", htmlAdModel.getId().toString()));
            		new SendTrackEventMessage(_user, "ad", "click", trackEventMessage).execute("");
            	}
            	
                return false;
            }
        });

        return rootView;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }
    
	@Override
	public void onError(Exception exception) {
		
	}

	@Override
	public void onAdsLoaded(List<Ad> adCollection) {
		_adCollection = adCollection;		
		// A load that ends after the fragment has left its activity only keeps the ads.
		if (getActivity() != null) {
			showAds();
		}
	}
	
	/**
	 * Needs the fragment to be attached, because both views are looked up through getActivity().
	 * If two HTML ads match the view, the one earlier in the collection wins.
	 */
	private void showAds(){
		List<Ad> htmlAds = new ArrayList<Ad>();
		for(int i = 0; i < _adCollection.size(); i++){
			Ad currentAd = _adCollection.get(i);
			if(currentAd instanceof HtmlAdModel){
				HtmlAdModel htmlAd = (HtmlAdModel)currentAd;
				if(htmlAd.getRegions().contains(_currentView)){
					htmlAds.add(currentAd); 
				}
			}
		}
		
		wvAds = (WebView)getActivity().findViewById(R.id.wvAds);
		
		if(htmlAds.size() > 0){
			HtmlAdModel htmlAd = (HtmlAdModel)htmlAds.get(0);
			_currentAd = htmlAd;
			// The empty base URL and history URL load the ad's HTML as inline text/html in UTF-8.
			wvAds.loadDataWithBaseURL("", htmlAd.getHtml(), "text/html", "UTF-8", "");
			wvAds.setVisibility(View.VISIBLE);					
		}
		else{
			// no own ad for this view, fall back to the regular ad view
			wvAds.setVisibility(View.INVISIBLE);
			
			AdView mAdView = (AdView) getActivity().findViewById(R.id.androidAdView);
			mAdView.setVisibility(View.VISIBLE);
			
			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

			AdRequest adRequest = adRequestBuilder.build();
			// start loading ads here...
			mAdView.loadAd(adRequest);
		}
	}
}
