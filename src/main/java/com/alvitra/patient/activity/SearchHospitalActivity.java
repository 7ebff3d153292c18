/*
 * Hosts a three-column picker that leads a patient from province to hospital to department, then
 * opens the doctor list for the chosen department. The activity supplies the back button and title
 * bar, and on a fresh start puts a HospitalByCityIdFragment into the main container. The fragment
 * fetches provinces, fills the first column and loads hospitals for the first province. A province
 * click reloads the hospital column, and a hospital click reveals the department column, loads it
 * and writes the hospital name into the activity's static title view. Fields shared with the row
 * classes hold the selected pks that decide which row is highlighted.
 */
package com.alvitra.patient.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.alvitra.patient.R;
import com.alvitra.patient.MyApplication;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.http.KKHHttpClient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.model.Department;
import com.alvitra.patient.model.Hospital;
import com.alvitra.patient.model.Region;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;

import java.util.List;

import org.json.JSONObject;

public class SearchHospitalActivity extends BaseActivity{
	/**
	 * Static so the nested fragment can show the hospital name as the title; it holds the view of
	 * whichever instance last ran onCreate.
	 */
	public static TextView titleView;
	public TextView leftView;
	View mLayoutView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_search_hospital);
		leftView = (TextView) findViewById(R.id.left);
		titleView = (TextView) findViewById(R.id.title);
		mLayoutView = findViewById(R.id.RelativeLayout1);

		// Must come after the findViewById calls above, since initViews dereferences leftView and
		// titleView.
		initViews();
		if (savedInstanceState == null) {
			initData();
		}
	}

	private void initData() {
		gotoSearchHospital();
	}

	private void gotoSearchHospital() {
		// Runs only on a fresh start; a recreated activity keeps the restored fragment.
		getFragmentManager().beginTransaction()
				.replace(R.id.main, new HospitalByCityIdFragment()).commit();
	}

	/**
	 * The back label finishes this activity on click; the theme is applied to the root layout
	 * after the texts are set.
	 */
	private void initViews() {
		leftView.setVisibility(View.VISIBLE);
		leftView.setText(R.string.back);
		leftView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleView.setText(R.string.find_hospital);
		ThemeUtil.applyTheme(findViewById(R.id.RelativeLayout1));
	}

	/**
	 * Kept public and static with the implicit no-argument constructor so the framework can
	 * recreate it after a configuration change; it lays out cities, hospitals and departments as
	 * side-by-side lists.
	 */
	public static class HospitalByCityIdFragment extends Fragment {
		View mView;
		/**
		 * Each list has its own item collection and adapter, created with the fragment; network
		 * callbacks clear and refill the collection, then attach the adapter to its ListView.
		 */
		ComplexListItemCollection<GenericListItem> mCityItems = new ComplexListItemCollection<GenericListItem>();
		GenericListAdapter mCityAdapter = new GenericListAdapter(mCityItems);

		ComplexListItemCollection<GenericListItem> mHospitalItems = new ComplexListItemCollection<GenericListItem>();
		GenericListAdapter mHospitalAdapter = new GenericListAdapter(
				mHospitalItems);

		ComplexListItemCollection<GenericListItem> mDepartmentItems = new ComplexListItemCollection<GenericListItem>();
		GenericListAdapter mDepartmentAdapter = new GenericListAdapter(
				mDepartmentItems);

		ListView cityListView;
		ListView hospitalListView;
		ListView departmentListView;

		/**
		 * Current selection; hospitalId, hospitalName, departmentId and departmentName are copied
		 * into the intent that opens the doctors screen.
		 */
		String cityName;
		String hospitalName;
		String departmentName;

		int hospitalId;
		int departmentId;
		/**
		 * Pks of the selected province and hospital, compared by CityNameItem and HospitalNameItem
		 * when drawing rows; both start at 0.
		 */
		int mCurrentRegionPK;
		int mCurrentHospitalPK;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			mView = inflater.inflate(R.layout.frag_hospital, null);

			cityListView = (ListView) mView.findViewById(R.id.city_list);
			hospitalListView = (ListView) mView
					.findViewById(R.id.hospital_list);
			departmentListView = (ListView) mView
					.findViewById(R.id.department_list);
			ThemeUtil.applyTheme(mView);
			return mView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			cityListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							FlurryAgent.logEvent("Register_Input_Province");
							// The hospital column takes light_gray, the same colour as the
							// selected province row, while only two columns show.
							hospitalListView
									.setBackgroundResource(R.color.light_gray);
							Region mRegion = (Region) mCityItems.getItem(
									position).getData();
							cityName = mRegion.getName();
							// Hides a department column left from an earlier hospital choice
							// before the new hospitals load.
							setLayoutParamsDefault();
							getHospitals(mRegion.getPk());
							// notifyDataSetChanged below redraws the city rows, so the highlight
							// moves to this pk.
							mCurrentRegionPK = mRegion.getPk();
							mCityAdapter.notifyDataSetChanged();
						}
					});

			hospitalListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							FlurryAgent.logEvent("Register_Input_Hospital");
							// With three columns shown, the hospital column goes back to gray_ed,
							// the colour of unselected rows.
							hospitalListView
									.setBackgroundResource(R.color.gray_ed);
							// Section header rows carry a String, so clicks on them fail this
							// check and do nothing.
							if (mHospitalItems.getItem(position).getData() instanceof Hospital) {
								Hospital mHospital = (Hospital) mHospitalItems
										.getItem(position).getData();
								hospitalId = mHospital.getPk();
								hospitalName = mHospital.getName();
								// Writes to the activity's static title view, so the bar shows the
								// hospital name from here on.
								titleView.setText(hospitalName);
								setLayoutParams();

								getDepartments(hospitalId);
								mCurrentHospitalPK = hospitalId;
								mHospitalAdapter.notifyDataSetChanged();
							}
						}
					});

			departmentListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
                            FlurryAgent.logEvent("Register_Input_Department");
							// Category header rows hold strings and are ignored here as well.
							if (mDepartmentItems.getItem(position).getData() instanceof Department) {
								Department mDepartment = (Department) mDepartmentItems
										.getItem(position).getData();

								departmentId = mDepartment.getPk();
								departmentName = mDepartment.getName();
								
								Intent mIntent = new Intent();
								mIntent.setClass(getActivity(),
										DepartmentDoctorsActivity.class);
								// Ids are sent as strings, e.g. hospitalId 12 becomes the extra
								// "12".
								mIntent.putExtra("hospitalId",
										String.valueOf(hospitalId));
								mIntent.putExtra("hospitalName", hospitalName);
								mIntent.putExtra("departmentId",
										String.valueOf(departmentId));
								mIntent.putExtra("departmentName",
										departmentName);
                                getActivity().startActivity(mIntent);
							}
						}
					});

			// Runs after the listeners are attached; unlike the activity's initData, this runs on
			// every onActivityCreated, so a recreated fragment fetches its data again.
			initData();
		}

		private void initData() {
			getProvincesAndHospitals();
		}

		/**
		 * Shows the department column and sets the city column's weight from the
		 * weight_city_modify string resource, which must parse as a float or Float.valueOf throws
		 * NumberFormatException.
		 */
		private void setLayoutParams() {
			departmentListView.setVisibility(View.VISIBLE);
			android.widget.LinearLayout.LayoutParams lp = ((android.widget.LinearLayout.LayoutParams) cityListView
					.getLayoutParams());
			lp.weight = Float.valueOf(ResUtil
					.getStringRes(R.string.weight_city_modify));
			cityListView.setLayoutParams(lp);
		}

		/**
		 * Reverses setLayoutParams using weight_city_default; the visibility guard means repeated
		 * province clicks while the department column is already hidden leave the weight
		 * untouched.
		 */
		private void setLayoutParamsDefault() {
			if (departmentListView.getVisibility() != View.GONE) {
				departmentListView.setVisibility(View.GONE);
				android.widget.LinearLayout.LayoutParams lp = ((android.widget.LinearLayout.LayoutParams) cityListView
						.getLayoutParams());
				lp.weight = Float.valueOf(ResUtil
						.getStringRes(R.string.weight_city_default));
				cityListView.setLayoutParams(lp);
			}
		}

		/**
		 * Requests provinces without a loading dialog. On success it rebuilds the city rows and,
		 * if any exist, loads hospitals for the first one; an empty list leaves the hospital
		 * column as it was. The failure callback is empty, so the city column stays as it was.
		 */
		private void getProvincesAndHospitals() {
			KKHHttpClient.newConnection("provinces/").doGet(
					new KKHIOAgent() {

						@Override
						public void success(JSONObject json) {
							Region mRegion = new Region(json);

							mCityItems.clear();
							for (Region city : mRegion.getList()) {
								mCityItems.addItem(new CityNameItem(city));
							}

							if (!mRegion.getList().isEmpty()) {
								cityName = mRegion.getList().get(0).getName();
								getHospitals(mRegion.getList().get(0).getPk());
							}
							// Set after the rows are filled, so the list's first layout already
							// has them.
							cityListView.setAdapter(mCityAdapter);
						}

						@Override
						public void failure(Exception ex) {

						}
					});
		}

		/**
		 * Passes the province pk as a query parameter and shows LoadingDialogFragment through the
		 * fragment manager; the failure callback is empty, so the previous hospital rows remain.
		 */
		private void getHospitals(int provincePk) {
			KKHHttpClient
					.newConnection("hospitalsforpatient/")
					.addParameter("province", provincePk)
					.doGet(new KKHIOAgent(getFragmentManager(),
							LoadingDialogFragment.class) {

						@Override
						public void success(JSONObject json) {
							Hospital mHospital = new Hospital(json);

							mHospitalItems.clear();

							// Rows are flattened section by section: for sections A and B holding
							// two and one hospitals, the list reads A, h1, h2, B, h3. Each section
							// title must be a key of getList(), because a null list would throw in
							// the inner loop.
							for (String title : mHospital.getSectionList()) {
								mHospitalItems.addItem(new TitleNameItem(title));
								List<Hospital> hospitalList = mHospital.getList()
										.get(title);
								for (Hospital hospital : hospitalList) {
									mHospitalItems.addItem(new HospitalNameItem(
											hospital));
								}
							}
							hospitalListView.setAdapter(mHospitalAdapter);

						}

						@Override
						public void failure(Exception ex) {

						}
					});
		}

		/**
		 * The path embeds the hospital pk, e.g. 12 gives hospitals/12/departmentsincategory/.
		 */
		private void getDepartments(int hospitalId) {
			KKHHttpClient
					.newConnection(
							String.format("hospitals/%s/departmentsincategory/",
									hospitalId))
					.doGet(new KKHIOAgent(getFragmentManager(),
							LoadingDialogFragment.class) {

						@Override
						public void success(JSONObject json) {
							Department mDepartment = new Department(json);

							mDepartmentItems.clear();

							for (String departmentCategory : mDepartment.getCategoriesList()) {
								mDepartmentItems
										.addItem(new TitleNameItem(
												departmentCategory));
								List<Department> departmentList = mDepartment.getList()
										.get(departmentCategory);
								for (Department department : departmentList) {
									mDepartmentItems
											.addItem(new DepartmentNameItem(
													department));
								}
							}
							departmentListView.setAdapter(mDepartmentAdapter);
						}

						@Override
						public void failure(Exception ex) {
							// Unlike a hospital failure, a failed department load empties the
							// column, so departments of the previous hospital do not stay under
							// the new title.
							mDepartmentItems.clear();
							mDepartmentAdapter.notifyDataSetChanged();

						}
					});
		}

		/**
		 * City row. All four row classes pass false to the base constructor and return false from
		 * isInteractive; clicks reach the fragment through the ListView listeners set in
		 * onActivityCreated.
		 */
		class CityNameItem extends GenericListItem<Region> {
			static final int LAYOUT = R.layout.frag_list_left_item;

			public CityNameItem(Region city) {
				super(city, LAYOUT, false);
			}

			@Override
			public boolean isInteractive() {
				return false;
			}

			@Override
			public void prepareView(View view) {
				super.prepareView(view);
				View layoutView = view.findViewById(R.id.layout);
				TextView textView = (TextView) view.findViewById(R.id.item);
				textView.setText(getData().getName());
				// Checked each time the row is drawn, so after notifyDataSetChanged only the row
				// whose pk equals mCurrentRegionPK is light_gray and the others are gray_ed.
				if (mCurrentRegionPK == getData().getPk()) {
					layoutView.setBackgroundColor(ResUtil.getResources()
							.getColor(R.color.light_gray));
				} else {
					layoutView.setBackgroundColor(ResUtil.getResources()
							.getColor(R.color.gray_ed));
				}
			}

		}

		class HospitalNameItem extends GenericListItem<Hospital> {
			static final int LAYOUT = R.layout.group_list_item;

			public HospitalNameItem(Hospital hospital) {
				super(hospital, LAYOUT, false);
			}

			@Override
			public void prepareView(View view) {
				super.prepareView(view);
				View layoutView = view.findViewById(R.id.layout);
				TextView textView = (TextView) view.findViewById(R.id.item);
				textView.setText(getData().getName());
				
				// Same rule as the city rows, keyed on mCurrentHospitalPK, which the hospital
				// click handler updates before redrawing.
				if (mCurrentHospitalPK == getData().getPk()) {
					layoutView.setBackgroundColor(ResUtil.getResources()
							.getColor(R.color.light_gray));
				} else {
					layoutView.setBackgroundColor(ResUtil.getResources()
							.getColor(R.color.gray_ed));
				}
			}

			@Override
			public boolean isInteractive() {
				return false;
			}
		}

		/**
		 * Department rows get no highlight, since a department click opens the doctors screen.
		 */
		class DepartmentNameItem extends GenericListItem<Department> {
			static final int LAYOUT = R.layout.group_list_item;

			public DepartmentNameItem(Department department) {
				super(department, LAYOUT, false);
			}

			@Override
			public void prepareView(View view) {
				super.prepareView(view);
				TextView textView = (TextView) view.findViewById(R.id.item);
				textView.setText(getData().getName());
			}

			@Override
			public boolean isInteractive() {
				return false;
			}
		}

		/**
		 * Header row for a hospital section or a department category; its String payload is what
		 * the click handlers' instanceof checks reject.
		 */
		class TitleNameItem extends GenericListItem<String> {
			static final int LAYOUT = R.layout.group_list_item_tag;

			public TitleNameItem(String title) {
				super(title, LAYOUT, false);
			}

			@Override
			public void prepareView(View view) {
				super.prepareView(view);
				TextView textView = (TextView) view.findViewById(R.id.item);
				textView.setText(getData());
			}

			@Override
			public boolean isInteractive() {
				return false;
			}
		}
	}
}
