/*
 * Shows a fixed expert-appointment agreement as plain text in the textView field inherited from
 * OnlyTextBaseFragment. In onActivityCreated it calls super first, then sets the activity title
 * and the back arrow, then fills in the text. The text is written only after the super call, which
 * leaves the inherited view setup to finish first.
 */
package com.alvitra.patient.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.alvitra.patient.R;

/**
 * Class: 医院专家列表协议<br>
 */
public class AgreeAppointFragment extends OnlyTextBaseFragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        initData();
    }

    private void initActionBar() {
        getActivity().setTitle("专家预约协议");
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops this fragment off the back stack, which returns to the previous screen
                // while the activity stays open.
                getFragmentManager().popBackStack();
            }
        });
    }

    private void initData() {
        // The agreement is one inline literal made of five numbered sections joined with \n and
        // blank lines, so any change to the wording means editing this string.
        textView.setText("一. 申请资格： \n"
                + "只有符合医生设定的病情条件的患者才有资格获得加号机会。患者按要求提交加号申请，医生复核确认，通过确认后，患者才可获得加号资格。\n"
                + "\n"
                + "二. 挂号流程按医院规定完成： \n"
                + "患者通过示例医疗获得加号资格后，到医生门诊得到该医生确认，拿到医生开具的加号单后到医院挂号室挂号，交纳医院规定的挂号费，然后返回门诊按医生门诊号序等待看病。\n"
                + "\n"
                + "三. 预约加号患者看病无任何特权： \n"
                + "医生对于示例医疗加号的患者不提供任何特权，医生在看完医院正常挂号的患者后，加号患者才可按序就诊。\n"
                + "\n"
                + "四. 预约加号不占用医院正常挂号资源： \n"
                + "该服务提供的预约加号不属正常门诊挂号，是专家牺牲休息时间延长门诊，专门给病情需要的患者提供的就诊机会。\n"
                + "\n"
                + "五. 预约加号可能遇到的风险： \n"
                + "如遇医生临时停诊，该预约自动失效，请患者在医院选择其它专家挂号就诊。示例医疗不承担任何赔偿责任。");
    }
}
