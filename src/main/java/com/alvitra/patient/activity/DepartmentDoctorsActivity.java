/*
 * Lists the doctors of one hospital department. Injector fills the views and the hospital and
 * department extras, initViews sets up the back button and the title, and initData runs
 * GetDepartmentDoctorsTask behind a LoadingDialog. The task requests "searchdocs/" with
 * hospital_pk and department_pk, and onPostExecute binds doctor_list to a DoctorAdapter whose rows
 * open DoctorDetailActivity. The Back key also resets three layouts received as extras before it
 * finishes.
 */
package com.alvitra.patient.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.salesuite.saf.http.rest.HttpResponseHandler;
import cn.salesuite.saf.http.rest.RestClient;
import cn.salesuite.saf.http.rest.RestUtil;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.inject.Injector;
import cn.salesuite.saf.inject.annotation.InjectExtra;
import cn.salesuite.saf.inject.annotation.InjectView;
import cn.salesuite.saf.utils.AsyncTaskExecutor;

import com.flurry.android.FlurryAgent;
import com.alvitra.patient.R;
import com.alvitra.patient.adapter.DoctorAdapter;
import com.alvitra.patient.app.BaseAsyncTask;
import com.alvitra.patient.MyApplication;
import com.alvitra.patient.dialog.LoadingDialog;
import com.alvitra.patient.domain.SearchDoctorResponse;
import com.alvitra.patient.http.URLRepository;
import com.alvitra.patient.util.AppUtil;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.ThemeUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DepartmentDoctorsActivity extends com.alvitra.patient.app.BaseActivity {

	/** 标题 **/
	@InjectView(id = R.id.title)
	private TextView titleView;

	/** 返回 **/
	@InjectView(id = R.id.left)
	private TextView leftView;

	/** 医生 **/
	private SearchDoctorResponse searchDoctorResponse;
	/**
	 * Created only after a successful load.
	 */
	private DoctorAdapter adapter;
	@InjectView(id = R.id.doctor_listview)
	private ListView doctorListview;
	
	/**
	 * The ids stay strings and are sent unchanged as query values.
	 */
	@InjectExtra(key = "departmentId")
	private String departmentId;
	@InjectExtra(key = "departmentName")
	private String departmentName;
	@InjectExtra(key = "hospitalId")
	private String hospitalId;
	@InjectExtra(key = "hospitalName")
	private String hospitalName;
	
	/**
	 * Layouts received as extras; onKeyDown hides departmentLayout and restores the default weight
	 * of cityLayout.
	 */
	@InjectExtra(key = "hospitalLayout")
	private FrameLayout hospitalLayout;
	@InjectExtra(key = "departmentLayout")
	private FrameLayout departmentLayout;
	@InjectExtra(key = "cityLayout")
	private FrameLayout cityLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_department_doctors);
		// Must follow setContentView so the @InjectView ids can be found. It must also precede
		// initViews, which uses titleView and leftView.
		Injector.injectInto(this);
		initViews();
		initData();
	}
	
	private void initViews() {
		leftView.setVisibility(View.VISIBLE);
		leftView.setText(R.string.back);
		leftView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DepartmentDoctorsActivity.this.finish();
			}
		});
		// For example, hospital "A" and department "B" give the title "A-B". A missing extra
		// appears as the text "null".
		String title = hospitalName + "-" + departmentName;
		titleView.setText(title);
		AppUtil.setTitleTextSize(titleView, title);
		ThemeUtil.applyTheme(findViewById(R.id.out_layout));
	}

	private void initData() {
		// Passes a single null String; onExecute does not read its arguments.
		AsyncTaskExecutor.executeAsyncTask(
				new GetDepartmentDoctorsTask(new LoadingDialog(this)),
				(String) null);
	}

	class GetDepartmentDoctorsTask extends
			BaseAsyncTask<String, String[], Integer> {

		public GetDepartmentDoctorsTask(Dialog dialog) {
			super(dialog);
		}

		@Override
		protected Integer onExecute(String... arg0) {
			try {
				String url = URLRepository.URL_HOST + "searchdocs/";
				UrlBuilder builder = new UrlBuilder(url);
				Map<String, String> hashMap = new HashMap<String, String>();
				hashMap.put("hospital_pk", hospitalId);
				hashMap.put("department_pk", departmentId);
				// AppUtil.getUrlBuilder adds the two parameters to the builder before buildUrl
				// produces the final URL.
				String urlString = AppUtil
						.getUrlBuilder(builder, hashMap, "searchdocs/")
						.buildUrl();
				RestClient.get(urlString, new HttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						try {
							searchDoctorResponse = RestUtil.parseAs(
									SearchDoctorResponse.class, content);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
				// The load counts as a success only if searchDoctorResponse is set by the time
				// RestClient.get returns. Otherwise the IOException path logs and returns -2.
				if (searchDoctorResponse == null) {
					throw new IOException();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return -2;
			}

			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The null check guards the unboxing. Only 1 binds the list; -2 leaves it empty.
			if (result != null && result == 1) {
				adapter = new DoctorAdapter(DepartmentDoctorsActivity.this,
						searchDoctorResponse.doctor_list);
				doctorListview.setAdapter(adapter);
				doctorListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0,
							View arg1, int arg2, long arg3) {
						SearchDoctorResponse.Doctor doctor = (SearchDoctorResponse.Doctor) doctorListview.getItemAtPosition(arg2);
						if (doctor != null) {
							Map<String, String> map = new HashMap<String, String>();
							map.put("doctor", doctor.doctor_name);
							FlurryAgent.logEvent("Search_Doctor_Select_Doctor",
									map);
							goDoctorDetail(doctor.pk);
						}
					}
				});
			}
		};
	}

	/**
	 * Sends pk as a long under "DOCTOR_ID", the same key and type that AutoCompleteActivity uses.
	 */
	private void goDoctorDetail(long pk) {
		Intent intent = new Intent();
		intent.setClass(this, DoctorDetailActivity.class);
		intent.putExtra("DOCTOR_ID", pk);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On Back, if departmentLayout is still set, this hides it, greys hospitalLayout and
		// resets the cityLayout weight. It then nulls departmentLayout so the reset cannot run
		// again. It always finishes and consumes Back; other keys go to the superclass.
		boolean b = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (departmentLayout != null) {
				departmentLayout.setVisibility(View.GONE);
				hospitalLayout.setBackgroundResource(R.color.light_gray);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cityLayout
						.getLayoutParams();
				// Parses the weight_city_default string resource as a float and reassigns layout
				// params only when the weight differs.
				if (Float.valueOf(ResUtil.getStringRes(R.string.weight_city_default)) != lp.weight) {
					lp.weight = Float.valueOf(ResUtil
							.getStringRes(R.string.weight_city_default));
					cityLayout.setLayoutParams(lp);
				}
				departmentLayout = null;
			}
			DepartmentDoctorsActivity.this.finish();
			b = true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return b;
	}

	/**
	 * Pops one fragment back-stack entry if there is one; otherwise Back behaves normally.
	 */
	@Override
	public void onBackPressed() {
		if (getFragmentManager().getBackStackEntryCount() == 0) {
			super.onBackPressed();
		} else {
			getFragmentManager().popBackStack();

		}
	}
}
