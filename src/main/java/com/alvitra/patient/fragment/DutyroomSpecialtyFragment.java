/*
 * Lists the duty-room specialties loaded from the server and puts a tick next to the one whose key
 * came in the arguments. Tapping a row posts the chosen specialty's key and name on the event bus
 * and closes the activity, so the screen that opened it learns the choice through that event. The
 * list adapter is attached only after the first successful load, so the list stays empty until the
 * response arrives.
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
import com.alvitra.patient.domain.event.UpdateDutyroomDepartmentEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.DutyroomSpecialty;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.alvitra.patient.widget.IGenericListItem;
import com.alvitra.patient.widget.SimpleListItemCollection;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class DutyroomSpecialtyFragment extends BaseListFragment {

    SimpleListItemCollection<DutyroomSpecialtyItem> mItems = new SimpleListItemCollection<DutyroomSpecialtyItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    /**
     * Key of the specialty selected at launch. prepareView compares each row with it to decide
     * where the tick goes.
     */
    int mPk;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPk = getArguments().getInt("SPECIALTY_PK");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_list, null);
        ThemeUtil.applyTheme(v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        // Loading starts once the activity exists, because the request's loading indicator is tied
        // to the activity.
        getDutyroomDepartment();
    }

    private void initActionBar() {
        getActivity().setTitle("请选择科室");

        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
    }

    private void getDutyroomDepartment() {
        KKHVolleyClient.newConnection("duty_office/specialties/").doGet(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
            @Override
            public void success(JSONObject json) {
                DutyroomSpecialty mDutyroomSpecialty = new DutyroomSpecialty(json);
                // The collection is cleared before it is refilled, so a repeated load replaces the
                // rows instead of adding duplicates.
                mItems.clear();
                for (DutyroomSpecialty dutyroomSpecialty : mDutyroomSpecialty.getList()) {
                    mItems.addItem(new DutyroomSpecialtyItem(dutyroomSpecialty));
                }
                setListAdapter(mAdapter);
            }
        });
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        MobclickAgent.onEvent(getActivity(), "DutyOffice_Department_Select");
        // position indexes mItems directly, which assumes the list has no header rows.
        DutyroomSpecialty dutyroomSpecialty = mItems.getItem(position).getData();
        eventBus.post(new UpdateDutyroomDepartmentEvent(dutyroomSpecialty.getPk(), dutyroomSpecialty.getName()));
        getActivity().finish();
    }

    /**
     * Each row holds one specialty and uses the text-and-tick cell layout. Every row is reported
     * as clickable.
     */
    private class DutyroomSpecialtyItem extends GenericListItem<DutyroomSpecialty> implements IGenericListItem {
        static final int LAYOUT = R.layout.cell_text_and_tick;

        public DutyroomSpecialtyItem(DutyroomSpecialty dutyroomSpecialty) {
            super(dutyroomSpecialty, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View v) {
            super.prepareView(v);
            TextView textShow = (TextView) v.findViewById(R.id.text_show);
            ImageView tickImg = (ImageView) v.findViewById(R.id.tick_img);
            textShow.setText(getData().getName());
            // tick only the currently selected specialty
            if (mPk !=  getData().getPk()){
                // INVISIBLE rather than GONE keeps the tick's space, so row text lines up whether
                // or not it is ticked.
                tickImg.setVisibility(View.INVISIBLE);
            } else {
                tickImg.setVisibility(View.VISIBLE);
            }
        }
    }
}
