/*
 * Lets the user share a prognose on Facebook and Twitter. The message starts from a default text
 * built from the prognose, match and two string resources. A preview image is loaded in the
 * background, and the share button is enabled only while at least one platform switch is on.
 * Facebook sharing runs as a task whose success or error callback leaves the screen. Twitter
 * sharing opens a tweet-intent URL in a browser or app.
 */
package com.wellevel.kvk.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import com.wellevel.kvk.R;
import com.wellevel.kvk.model.Match;
import com.wellevel.kvk.model.Prognose;
import com.wellevel.kvk.model.User;
import com.wellevel.kvk.task.FacebookShareTask;
import com.wellevel.kvk.task.GetFacebookShareImageTask;
import com.wellevel.kvk.task.handler.IFacebookShareTaskHandler;
import com.wellevel.kvk.task.handler.IGetFacebookShareImageTaskHandler;

public class FacebookShareFragment extends Fragment implements IFacebookShareTaskHandler, IGetFacebookShareImageTaskHandler {
	private Prognose _prognose;
	private Match _match;
	private EditText _messageEditText;
	private Button _cancelButton;
	private Button _shareButton;
	private View _view;
	private ImageView _exampleImageView;
	private User _user;
	private Switch _facebookShareSwitch;
	private Switch _twitterShareSwitch;

    /**
     * set_prognose, set_user and set_match must be called before setDefaultMessage and before
     * sharing, since both read these fields.
     */
    public void set_prognose(Prognose _prognose) {
		this._prognose = _prognose;
	}
	
	public void set_user(User _user) {
		this._user = _user;
	}
	
	public void set_match(Match _match) {
		this._match = _match;
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_view = inflater.inflate(R.layout.facebook_share_fragment, container, false);
		_messageEditText = (EditText)_view.findViewById(R.id.messageEditText);
		_cancelButton = (Button)_view.findViewById(R.id.cancelButton);		
		_cancelButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {	
				navigateUp();
            }
        });
		_shareButton = (Button)_view.findViewById(R.id.shareButton);		
		_shareButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {	
				shareButtonClickHandler();
            }
        });
		_exampleImageView = (ImageView)_view.findViewById(R.id.exampleImageView);
		
		_facebookShareSwitch = (Switch)_view.findViewById(R.id.switchFacebookShare);
		_facebookShareSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

	        @Override
	        public void onCheckedChanged(
	            CompoundButton buttonView,boolean isChecked)
	        {
	        	shareButtonCheckChanged();
	        }

	    });		
		_twitterShareSwitch = (Switch)_view.findViewById(R.id.switchTwitterShare);
		_twitterShareSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

	        @Override
	        public void onCheckedChanged(
	            CompoundButton buttonView,boolean isChecked)
	        {
	        	shareButtonCheckChanged();
	        }

	    });		
		
		return _view;
	}
	
	/**
	 * The share button is enabled whenever either switch is on, and disabled when both are off.
	 */
	private void shareButtonCheckChanged() {
		Boolean enabled = _facebookShareSwitch.isChecked() || _twitterShareSwitch.isChecked();
		_shareButton.setEnabled(enabled);
	}

	/**
	 * Also starts loading the preview image. With a prognose of 2 to 1 the text reads part1, then
	 * " 2 - 1 ", then part2, then the home and visit team names joined by " - ".
	 */
	public void setDefaultMessage(){
		setImage();
		String part1 = getResources().getString(R.string.fb_share_example_1);
		String part2 = getResources().getString(R.string.fb_share_example_2);
		String exampleText = part1 + " " + _prognose.scoreHome + " - " + _prognose.scoreVisit + " " + part2 + " " + _match.homeTeam.name + " - " + _match.visitTeam.name;
		_messageEditText.setText(exampleText);
	}
	
	private void setImage(){
		new GetFacebookShareImageTask(this, _prognose, _match).execute();
	}
	
	/**
	 * The Facebook task gets the message before the hashtag is added. When both switches are on,
	 * the task runs in the background while the Twitter intent starts at once.
	 */
	private void shareButtonClickHandler(){
		String msg = _messageEditText.getText().toString();
		
		if(_facebookShareSwitch.isChecked()){
			new FacebookShareTask(this, _match, _user).execute(msg);
		}
		if(_twitterShareSwitch.isChecked()){
			// only add the hashtag while the tweet stays short enough
			if(msg.length() < 130){
				msg += " #" + getResources().getString(R.string.twitter_share_hashtag);
			}
			
			// Uri.encode escapes the text so that spaces, "#" and "&" stay part of the text
			// parameter.
			String url = "https://twitter.com/intent/tweet?source=webclient&text=" + Uri.encode(msg);
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
		}
	}
	
	@Override
	public void onDestroyView() {		
	    super.onDestroyView();
	}

	/**
	 * Called when the Facebook share task finishes; the screen is left right away.
	 */
	@Override
	public void onSuccess() {
		navigateUp();
	}

	@Override
	public void onImageLoaded(Bitmap bmp) {
		_exampleImageView.setImageBitmap(bmp);
	}
	
	@Override
	public void onError(){
		navigateUp();
	}
		
	private void navigateUp() {
		Intent intent = NavUtils.getParentActivityIntent(this.getActivity());
		// CLEAR_TOP together with SINGLE_TOP brings back the existing parent activity instead of
		// starting a new one on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		NavUtils.navigateUpTo(this.getActivity(), intent);
	}
}
