/*
 * Fills a match header with the date, the kick-off time, both scores, and each team's name with a
 * logo found by team id. setMatch and setShowPrognose read through getView(), so they work only
 * after onCreateView has returned a view.
 */
package com.wellevel.kvk.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellevel.kvk.R;
import com.wellevel.kvk.model.Match;
import com.wellevel.kvk.model.Team;

import java.text.SimpleDateFormat;

public class MatchDetailScoreFragment extends Fragment {
    View _view;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.match_detail_score_fragment,
                container, false);

        return _view;
    }

    @Override
    public void onInflate(final Activity activity, final AttributeSet attrs,
                          final Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);

        // The attributes come from the MatchDetailScore styleable set in the layout, and the
        // TypedArray must be recycled once read.
        final TypedArray typedArray = activity.obtainStyledAttributes(attrs,
                R.styleable.MatchDetailScore);

        typedArray.getText(0);

        typedArray.recycle();
    }

    public void setShowPrognose(boolean value) {
        // Only hiding is done here: passing true leaves the prognosis parts as they were, and
        // INVISIBLE keeps their space in the layout.
        if (!value) {
            LinearLayout prognoseContainer = (LinearLayout) getView()
                    .findViewById(R.id.prognosisLayout);
            prognoseContainer.setVisibility(View.INVISIBLE);

            TextView prognoseLabel = (TextView) getView().findViewById(
                    R.id.prognosisLabelTextView);
            prognoseLabel.setVisibility(View.INVISIBLE);
        }
    }

    public void setMatch(Match match) {
        // date
        String dateText = new SimpleDateFormat("EE dd/MM/yyyy").format(match.date);
        TextView dateTextView = (TextView) getView().findViewById(
                R.id.dateTextView);
        dateTextView.setText(dateText);

        // time
        String hourText = new SimpleDateFormat("HH:mm").format(match.date);
        TextView hourTextView = (TextView) getView().findViewById(
                R.id.hourTextView);
        hourTextView.setText(hourText);

        // score home
        String scoreHomeText = "..";
        // A null score is shown as "..".
        if (match.scoreHome != null) {
            scoreHomeText = match.scoreHome.toString();
        }
        TextView scoreHomeTextView = (TextView) getView().findViewById(
                R.id.scoreHomeTextView);
        scoreHomeTextView.setText(scoreHomeText);

        // score visit
        String scoreVisitText = "..";
        if (match.scoreVisit != null) {
            scoreVisitText = match.scoreVisit.toString();
        }
        TextView scoreVisitTextView = (TextView) getView().findViewById(
                R.id.scoreVisitTextView);
        scoreVisitTextView.setText(scoreVisitText);

        // logo home
        drawTeamLogo(getView(), R.id.homeTextView, match.homeTeam);

        // logo visit
        drawTeamLogo(getView(), R.id.visitTextView, match.visitTeam);
    }

    private void drawTeamLogo(View view, int viewID, Team team) {
        TextView textView = (TextView) view.findViewById(viewID);
        // The logo is a drawable named after the team id, so id 12 looks up team_12; getIdentifier
        // gives 0 when there is no such drawable, and 0 leaves the text with no image above it.
        String uri = "@drawable/team_" + team.id;
        int imageResource = getResources().getIdentifier(uri, "drawable",
                getActivity().getPackageName());
        textView.setText(team.name);
        textView.setCompoundDrawablesWithIntrinsicBounds(0, imageResource, 0, 0);
        // Team id "5" gets its name in a dark red; every other team gets black.
        if (team.id.equals("5")) {
            textView.setTextColor(0xFF972016);
        } else {
            textView.setTextColor(Color.BLACK);
        }
    }
}
