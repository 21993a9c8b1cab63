/*
 * Shows a days, hours, minutes and seconds countdown to a match's start time, and hides that panel
 * when the time is not in the future. setMatchDate must be called after onCreateView, because it
 * reaches into the inflated view. Each call replaces any running CountDownTimer, whose ticks split
 * the remaining milliseconds over the four text views. When the countdown ends, the date is
 * checked again and a MATCH_START broadcast is sent; onDestroyView stops the timer so no tick runs
 * after the views are gone.
 */
package com.wellevel.kvk.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellevel.kvk.R;

import java.util.Date;

public class MatchDetailAftrapFragment extends Fragment {
    TextView _daysTextView;
    TextView _minutesTextView;
    TextView _secondsTextView;
    TextView _hoursTextView;
    CountDownTimer _countDownTimer;
    View _view;
    Long _days = 0L;
    Long _minutes = 0L;
    Long _seconds = 0L;
    Long _hours = 0L;
    private Date _matchDate;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.match_detail_aftrap_fragment,
                container, false);
        _daysTextView = (TextView) _view.findViewById(R.id.aftrapDayTextView);
        _hoursTextView = (TextView) _view.findViewById(R.id.aftrapHourTextView);
        _minutesTextView = (TextView) _view.findViewById(R.id.aftrapMinuteTextView);
        _secondsTextView = (TextView) _view.findViewById(R.id.aftrapSecondTextView);
        return _view;
    }

    public void setMatchDate(Date matchDate) {
        _matchDate = matchDate;

        Date today = new Date();
        Long milis = _matchDate.getTime() - today.getTime();

        // Cancelling first means a second call never leaves two timers writing to the same views.
        if(_countDownTimer != null) {
            _countDownTimer.cancel();
        }

        if (_matchDate.after(today)) {
            _view.findViewById(R.id.matchAftrapFragment).setVisibility(View.VISIBLE);

            // Ticks arrive once a second with the milliseconds still left, counting down from the
            // gap between the match time and now.
            _countDownTimer = new CountDownTimer(milis, 1000) {

                public void onTick(long millisUntilFinished) {
                    calcNewCountdownTime(millisUntilFinished);
                }

                public void onFinish() {
                    // Running the check again against the current time hides the panel once the
                    // match time has passed, instead of starting a new countdown.
                    setMatchDate(_matchDate);
                    getActivity().sendBroadcast(new Intent("MATCH_START"));
                }
            }.start();
        } else {
            _view.findViewById(R.id.matchAftrapFragment).setVisibility(View.GONE);
        }
    }

    private void calcNewCountdownTime(long miliseconds) {
        // For example, 90061000 ms is 90061 s, which gives 1 second, 1 minute, 1 hour (25 hours
        // mod 24) and 1 day.
        long second = (miliseconds / 1000) % 60;
        long minute = ((miliseconds / 1000) / 60) % 60;
        long hour = ((miliseconds / 1000) / 3600) % 24;
        long day = ((miliseconds / 1000) / 86400);

        updateTextView(_secondsTextView, _seconds, second);
        updateTextView(_minutesTextView, _minutes, minute);
        updateTextView(_hoursTextView, _hours, hour);
        updateTextView(_daysTextView, _days, day);
    }

    private void updateTextView(TextView textView, long oldVal, long newVal) {
        // A zero value is written every time, whatever the previous value was.
        if(newVal == 0) {
          textView.setText("0");
        }

        if(oldVal != newVal) {
            textView.setText(""+newVal);
        }
    }

    @Override
    public void onDestroyView() {
        if(_countDownTimer != null) {
            _countDownTimer.cancel();
        }
        super.onDestroyView();
    }
}
