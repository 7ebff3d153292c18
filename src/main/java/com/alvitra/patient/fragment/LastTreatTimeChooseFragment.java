/*
 * Shows a fixed list of relative "last visit" periods and reports the one the user taps. The
 * period passed in as an argument is highlighted with a colored label and a check image. A tap
 * posts a ChooseTreatTimeEvent carrying that row's label, then pops this fragment off the back
 * stack. The action bar's left image pops it as well.
 */
package com.alvitra.patient.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.domain.ChooseTreatTimeEvent;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;

public class LastTreatTimeChooseFragment extends BaseListFragment {
    /**
     * The label that was already chosen, from the CHOSEN_TIME argument. It may be null, and then
     * no row is highlighted.
     */
    String chosenTime;
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    /**
     * Each label is both the displayed text and the row's data, so the posted event carries
     * exactly one of these strings.
     */
    String[] timeArray = {"未就诊", "今天", "昨天", "前天", "本周内", "一周前", "一个月前", "两个月前",
    		"三个月前", "半年前", "一年前", "两年前"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must not be null here, so callers have to supply an arguments bundle.
        chosenTime = getArguments().getString("CHOSEN_TIME");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_last_treat_time, null);
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        bindData();
    }

    private void bindData() {
        // Clearing first keeps the list from doubling if the activity is created again.
        mItems.clear();
        for (String time : timeArray) {
            mItems.addItem(new TreatTimeItem(time));
        }
        setListAdapter(mAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        mAdapter.notifyDataSetChanged();
        // The event is posted before the back-stack pop, so subscribers get the choice while this
        // fragment is still attached.
        eventBus.post(new ChooseTreatTimeEvent((String)mItems.getItem(position).getData()));
        getFragmentManager().popBackStack();
    }

    private void initActionBar() {
        ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
        getActivity().setTitle(R.string.last_treat_time);
        leftView.setVisibility(View.VISIBLE);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
    }

    /**
     * One row per label; prepareView compares its label against the outer fragment's chosenTime.
     */
    private class TreatTimeItem extends GenericListItem<String> {
        final static int LAYOUT = R.layout.treat_time_item;

        public TreatTimeItem(String time) {
            super(time, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            TextView timeView = (TextView) view.findViewById(R.id.time_show);
            ImageView chosenImage = (ImageView) view.findViewById(R.id.chosen_img);
            timeView.setText(getData());
            // Both branches set the color and the visibility, so a reused row view never keeps
            // another row's highlight.
            if (chosenTime != null && getData().equals(chosenTime)){
                timeView.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
                chosenImage.setVisibility(View.VISIBLE);
            } else {
                timeView.setTextColor(ResUtil.getResources().getColor(R.color.text_black));
                chosenImage.setVisibility(View.GONE);
            }
        }
    }
}
