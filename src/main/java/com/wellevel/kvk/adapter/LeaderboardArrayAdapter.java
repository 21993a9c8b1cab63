/*
 * Feeds the leaderboard ListView from JSON rows, which are turned once into LeaderboardEntry
 * objects ranked by their order. It keeps the full list and a shown list; getCount and getView
 * read only the shown list, never the ArrayAdapter's own list. The filter swaps the shown list
 * between all entries and the friends plus the current user, and refresh rebuilds both lists from
 * new rows. Avatars start as a faded default image and are loaded through ImageThreadLoader, then
 * kept on the entry.
 */
package com.wellevel.kvk.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellevel.kvk.R;
import com.wellevel.kvk.model.LeaderboardEntry;
import com.wellevel.kvk.model.User;
import com.wellevel.kvk.utilities.ImageThreadLoader;

import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An array adapter for the leaderboard ListView
 *
 */
public class LeaderboardArrayAdapter extends ArrayAdapter<JSONObject> implements Filterable {

    /**
     * Log tag
     */
    private static final String TAG = "LeaderboardArrayAdapter";
    /**
     * The loader object responsible for loading image data
     */
    private ImageThreadLoader _imageLoader = new ImageThreadLoader();

    /**
     * Every entry parsed from the JSON rows, in rank order.
     */
    private ArrayList<LeaderboardEntry> _allLeaderboardEntries;

    /**
     * The rows actually displayed; this is the same list instance as the full list until a filter
     * publishes other results.
     */
    private ArrayList<LeaderboardEntry> _shownLeaderboardEntries;

    private Context _context;
    /**
     * The placeholder avatar shown until a user's picture is loaded.
     */
    private Bitmap _defaultImage;

    private User _user;
    /**
     * Created once in the constructor and returned by every getFilter call.
     */
    private Filter _filter;



    /**
     * Constructs a new {@link LeaderboardArrayAdapter} object using the given data
     *
     * @param context   app context
     * @param resource  layout of resource
     * @param rowDataList JSONObject objects to represent each row in the adapter
     * @param user      the current user
     */
    public LeaderboardArrayAdapter(final Context context, final int resource,
                          final ArrayList<JSONObject> rowDataList, User user) {

        super(context, resource, rowDataList);
        _filter = createFilter();
        _context = context;
        _user = user;

        // _user must be set before this, because each entry's isMe is compared against _user.id.
        _allLeaderboardEntries = createLeaderboardEntries(rowDataList);

        // With no filter applied, all entries are shown.
        _shownLeaderboardEntries = _allLeaderboardEntries;

        _defaultImage = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.com_facebook_profile_default_icon);
    }

    /**
     * Create a view to represent a row in the listView
     *
     * @param position      of the row
     * @param convertView   a list row to use as the contents
     * @param parent        the list view
     *
     * @return rowView inflated rowView that has been filled with a player's information
     */
    @Override
    public View getView(final int position, final View convertView,
                        final ViewGroup parent) {

        // Casting the context to Activity means the adapter must be built with an Activity, or
        // this throws ClassCastException.
        LayoutInflater inflator = ((Activity) _context).getLayoutInflater();
        View rowView = convertView;

        if (rowView == null) {
            rowView = inflator.inflate(R.layout.leaderboard_list_item, null);
        }
        // The position indexes the shown list, which after filtering is shorter than the
        // ArrayAdapter's own list.
        LeaderboardEntry leaderboardEntry = _shownLeaderboardEntries.get(position);

        TextView textView = (TextView) rowView.findViewById(R.id.positionTextView);
        // The rank comes from the full list, so a friend ranked 7th still shows 7 when listed
        // first in the filtered view.
        textView.setText(Integer.toString(leaderboardEntry.position));
        try {
            TextView nameView = (TextView) rowView.findViewById(R.id.nameTextView);
            nameView.setText(leaderboardEntry.name);

            TextView pointsView = (TextView) rowView.findViewById(R.id.pointsTextView);
            pointsView.setText(Integer.toString(leaderboardEntry.points));
            // Both branches set every color, so a recycled row that showed the current user does
            // not keep the red highlight.
            if (leaderboardEntry.isMe) {
                rowView.setBackgroundColor(getContext().getResources().getColor(R.color.kvkred));
                textView.setTextColor(Color.WHITE);
                nameView.setTextColor(Color.WHITE);
                pointsView.setTextColor(Color.WHITE);
            } else {
                rowView.setBackgroundColor(Color.WHITE);
                textView.setTextColor(Color.BLACK);
                nameView.setTextColor(Color.BLACK);
                pointsView.setTextColor(Color.BLACK);
            }

        } catch (Exception e) {
            Log.d(TAG, "error creating image");
        }

        // This block of code is responsible for loading the image.
        ImageView img=null;

        try{
            img = ((ImageView) rowView.findViewById(R.id.userImageView));
            // Alpha 80 out of 255 fades the placeholder until a real avatar is set.
            img.setImageBitmap(_defaultImage);

            img.setImageAlpha(80);
        } catch (final ClassCastException e) {
            Log.e(TAG, "Your layout must provide an image and a text view with ID's icon and text.",
                    e);
            throw e;
        }

        // The avatar is kept on the entry, so loadImage is only asked while it is still null.
        if (leaderboardEntry.avatar == null){
            leaderboardEntry.avatar = loadImage(leaderboardEntry.picture, img);
        }
        // A loaded avatar is shown fully opaque.
        if (leaderboardEntry.avatar != null) {
            img.setImageBitmap(leaderboardEntry.avatar);
            img.setImageAlpha(255);
        }

        return rowView;
    }

    /**
     * Returns the bitmap when the loader hands it back right away, and null otherwise. In the null
     * case the listener later sets the bitmap on the given view and redraws the list. A bad URL or
     * other exception is logged and also gives null, leaving the placeholder.
     */
    private Bitmap loadImage(String imageUrlToLoad, final ImageView view) {
        Bitmap result = null;

        try {
            result = _imageLoader.loadImage(imageUrlToLoad, new ImageThreadLoader.ImageLoadedListener() {
                @Override
                public void imageLoaded(Bitmap imageBitmap) {
                    view.setImageBitmap(imageBitmap);
                    notifyDataSetChanged();
                }
            });
        } catch (MalformedURLException e) {
            Log.e(TAG, "Bad remote image URL: " + imageUrlToLoad, e);
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + imageUrlToLoad, e);
        }

        return result;
    }



    @Override
    public int getCount() {
        return _shownLeaderboardEntries.size();
    }

    @Override
    public Filter getFilter() {
        return _filter;
    }

    private ArrayList<LeaderboardEntry> createLeaderboardEntries(ArrayList<JSONObject> rowDataList) {
        ArrayList<LeaderboardEntry> list = new ArrayList<LeaderboardEntry>();
        // Rank starts at 1 and grows only for rows that parse, so a row missing a key is skipped
        // without taking a rank: rows A, B with no picture, then C give A rank 1 and C rank 2.
        int position = 1;
        for (JSONObject jsonobj : rowDataList)
        {
            try {
                LeaderboardEntry leaderboardItem = new LeaderboardEntry();

                leaderboardItem.userID = jsonobj.getString("id");
                leaderboardItem.picture = jsonobj.getString("picture");
                leaderboardItem.pictureLarge = jsonobj.getString("picture_large");
                leaderboardItem.position = position;
                leaderboardItem.name = jsonobj.getString("firstname") + " " + jsonobj.getString("lastname");
                leaderboardItem.facebookID = jsonobj.getString("id_facebook");
                leaderboardItem.isFacebookFriend = jsonobj.getBoolean("friend");
                // The current user's row is found by matching the row id against the user's id.
                leaderboardItem.isMe = leaderboardItem.userID.equals(_user.id);
                // A JSON null score counts as 0 points; otherwise the score is read as a string
                // and parsed as an integer.
                if (jsonobj.isNull("totalscore")) {
                    leaderboardItem.points = 0;
                } else {
                    leaderboardItem.points = Integer.parseInt(jsonobj.getString("totalscore"));
                }
                list.add(leaderboardItem);
                position++;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    private Filter createFilter() {
        Filter filter = new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // An empty result invalidates the list; any other result just redraws it with the
                // new rows.
                _shownLeaderboardEntries = (ArrayList<LeaderboardEntry>)results.values;
                if (results.count>0)
                    notifyDataSetChanged();
                else
                    notifyDataSetInvalidated();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults oReturn = new FilterResults();
                ArrayList<LeaderboardEntry> results= new ArrayList<LeaderboardEntry>();
                // Any non-null constraint, whatever its text, keeps only Facebook friends and the
                // current user. A null constraint shows the full list again.
                if ((constraint != null) && (_allLeaderboardEntries != null) ) {
                    int length = _allLeaderboardEntries.size();

                    for(int pos = 0; pos < length; pos++) {
                        LeaderboardEntry item = _allLeaderboardEntries.get(pos);
                        if (item.isFacebookFriend || item.isMe) {
                            results.add(item);
                        }
                    }


                    oReturn.values = results;
                    oReturn.count = results.size();
                } else {
                    oReturn.values = _allLeaderboardEntries;
                    oReturn.count = _allLeaderboardEntries.size();
                }
                return oReturn;
            }
        };

        return filter;
    }

    public void refresh(ArrayList<JSONObject> rowDataList, User user) {
        // The shown list is reset to the full list, so any active filter is dropped. The user is
        // set first, because the entries' isMe is computed against it.
        this._user = user;
        this._allLeaderboardEntries = createLeaderboardEntries(rowDataList);
        this._shownLeaderboardEntries = _allLeaderboardEntries;
        notifyDataSetChanged();
    }
}
