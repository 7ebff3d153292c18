/*
 * Builds a form for adding a delivery address: recipient name and mobile are prefilled from
 * Patient, the region text comes from the nested three-step picker, and the street is typed in.
 * The picker runs as a back-stack fragment with this form as its target and writes the chosen
 * region straight into mAddressPCZ. Four text watchers re-check the form on every edit, and the
 * save button is enabled only when all four fields are non-blank and checkMobile accepts the
 * number. Saving posts the fields to the patient's address endpoint and pops back to the previous
 * screen on success.
 */
package com.alvitra.patient.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.alvitra.patient.R;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.KKHHttpClient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.util.AddressUtil;
import com.alvitra.patient.utility.FileUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AddressDetailFragment extends Fragment {

	/**
	 * These views are package-private so the nested picker can set mAddressPCZ through
	 * setAddressText; the region is never typed into it directly.
	 */
	TextView mAddressPCZ, leftView, titleView;
	EditText mRecipientName, mRecipientMobile, mAddress;
	View mAddressLayoutView;
	Button mSaveBtn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_address_detail, null);
		mAddressLayoutView = view.findViewById(R.id.address_layout);
		mAddressPCZ = (TextView) view.findViewById(R.id.address_p_c_z);
		leftView = (TextView) view.findViewById(R.id.left);
		titleView = (TextView) view.findViewById(R.id.title);
		mSaveBtn = (Button) view.findViewById(R.id.save_btn);
		mRecipientName = (EditText) view.findViewById(R.id.recipient_name);
		mRecipientMobile = (EditText) view.findViewById(R.id.recipient_mobile);
		mAddress = (EditText) view.findViewById(R.id.address);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		leftView.setVisibility(View.VISIBLE);
		leftView.setText(R.string.back);
		leftView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();

			}
		});
		titleView.setText("新建地址");
		// The prefill runs before any TextWatcher is attached, so it triggers no check; together
		// with the disable below, save stays off until the user edits a field or picks a region.
		mRecipientName.setText(Patient.currentPatient().getName());
		mRecipientMobile.setText(Patient.getMobile());

		mSaveBtn.setEnabled(false);
		mAddressLayoutView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The FlurryAgent events here and in the click listeners below only record
				// analytics and do not change the form's state.
				FlurryAgent.logEvent("Drug_Address_Input_Province");
				ProvinceCityZoneFragment picker = new ProvinceCityZoneFragment();
				// The picker reaches back through getTargetFragment, so this must be set before it
				// is shown; the request code 0 is not read by the shown code.
				picker.setTargetFragment(AddressDetailFragment.this, 0);
				getFragmentManager()
						.beginTransaction()
						.replace(R.id.province_city_zone,
								picker)
						.addToBackStack(null).commit();

			}
		});

		mRecipientName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Drug_Address_Input_Name");

			}
		});
		mRecipientName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each of the four watchers tests its own new text s plus the other three fields,
				// and only when all are non-blank does checkMobile decide; for example, clearing
				// the street disables save even with a valid mobile.
				if (StringUtil.isNotBlank(s)
						&& StringUtil.isNotBlank(mRecipientMobile.getText()
								.toString())
						&& StringUtil.isNotBlank(mAddressPCZ.getText()
								.toString())
						&& StringUtil.isNotBlank(mAddress.getText().toString()))
					checkMobile();
				else
					mSaveBtn.setEnabled(false);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		mRecipientMobile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Drug_Address_Input_Mobile");

			}
		});
		mRecipientMobile.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Same rule as the name watcher, with the mobile's new text as s, so every
				// keystroke in the number re-runs the pattern.
				if (StringUtil.isNotBlank(s)
						&& StringUtil.isNotBlank(mRecipientName.getText()
								.toString())
						&& StringUtil.isNotBlank(mAddressPCZ.getText()
								.toString())
						&& StringUtil.isNotBlank(mAddress.getText().toString()))
					checkMobile();
				else
					mSaveBtn.setEnabled(false);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		mAddressPCZ.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// This watcher fires when the picker calls setAddressText, so finishing the region
				// choice can enable save without any typing.
				if (StringUtil.isNotBlank(s)
						&& StringUtil.isNotBlank(mRecipientMobile.getText()
								.toString())
						&& StringUtil.isNotBlank(mRecipientName.getText()
								.toString())
						&& StringUtil.isNotBlank(mAddress.getText().toString()))
					checkMobile();
				else
					mSaveBtn.setEnabled(false);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		mAddress.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Drug_Address_Input_Address");

			}
		});
		mAddress.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (StringUtil.isNotBlank(s)
						&& StringUtil.isNotBlank(mRecipientMobile.getText()
								.toString())
						&& StringUtil.isNotBlank(mAddressPCZ.getText()
								.toString())
						&& StringUtil.isNotBlank(mRecipientName.getText()
								.toString()))
					checkMobile();
				else
					mSaveBtn.setEnabled(false);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		mSaveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Drug_Address_Save");

				postAddressAdd();
			}
		});

	}

	// Saving is allowed only for an 11-digit mobile number starting with 1
	private void checkMobile() {
		// Traced: "13812345678" gives 1, then 3 from the class, then nine digits, so it matches;
		// "12812345678" fails at the second digit, and "1381234567" has only eight trailing
		// digits. matches() requires the whole text to fit, so trailing spaces also fail.
		String check = "^([1][3,4,5,7,8])([0-9]{9})$";
		Pattern regex = Pattern.compile(check);
		Matcher matcher = regex.matcher(mRecipientMobile.getText());
		boolean isMatched = matcher.matches();
		mSaveBtn.setEnabled(isMatched);

	}

	private void postAddressAdd() {
		// The pk fills a %d path segment; the address sent is the region text and the street
		// joined with nothing between, e.g. region "AB" and street "12 Road" give "AB12 Road".
		KKHHttpClient
				.newConnection(
						String.format("patients/%d/addresses/add/",
								Patient.getPK()))
				.addParameter("address",
						mAddressPCZ.getText().toString()
								+ mAddress.getText().toString())
				.addParameter("recipient_name",
						mRecipientName.getText().toString())
				.addParameter("recipient_mobile",
						mRecipientMobile.getText().toString())
				.doPost(new KKHIOAgent(getFragmentManager(),
						LoadingDialogFragment.class) {

					@Override
					public void success(JSONObject json) {
						// Success returns to the previous screen; failure leaves the form as it
						// is, so the user can tap save again.
						getFragmentManager().popBackStack();
					}

					@Override
					public void failure(Exception ex) {

					}
				});

	}

	/**
	 * A three-step picker that shows one list at a time: province, then city, then zone. The
	 * province and city header views show the choices already made, and tapping one goes back to
	 * that step. It writes the result into the target form's mAddressPCZ.
	 */
	public static class ProvinceCityZoneFragment extends Fragment {
		/**
		 * Casts the target fragment, so the picker must be shown with setTargetFragment pointing
		 * at an AddressDetailFragment, as the form's region click does.
		 */
		private void setAddressText(String strAdd) {
			((AddressDetailFragment) getTargetFragment()).mAddressPCZ
					.setText(strAdd);
		}

		TextView leftView, titleView;
		ListView mProvinceListView, mCityListView, mZoneListView;
		View mProvinceView, mCityView;
		TextView mProvinceText, mCityText;
		/**
		 * Each step has its own item collection and adapter, created once with the fragment; the
		 * load methods refill the collection and then attach the adapter.
		 */
		ComplexListItemCollection<GenericListItem> mProvinceItems = new ComplexListItemCollection<GenericListItem>();
		GenericListAdapter mProvinceAdapter = new GenericListAdapter(
				mProvinceItems);
		ComplexListItemCollection<GenericListItem> mCityItems = new ComplexListItemCollection<GenericListItem>();
		GenericListAdapter mCityAdapter = new GenericListAdapter(
				mCityItems);
		ComplexListItemCollection<GenericListItem> mZoneItems = new ComplexListItemCollection<GenericListItem>();
		GenericListAdapter mZoneAdapter = new GenericListAdapter(
				mZoneItems);
		/**
		 * Parallel lists: provinceList holds names in display order, and the entry at the same
		 * index in provinceData maps that name to the id used to look up its cities; cityList and
		 * cityData pair up the same way for zones.
		 */
		List<String> provinceList;
		List<Map<String, Integer>> provinceData;
		List<String> cityList;
		List<Map<String, Integer>> cityData;
		/**
		 * Each selection stays empty until its step is tapped.
		 */
		String selectedProvince = "";
		String selectedCity = "";
		String selectedArea = "";

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View view = inflater.inflate(R.layout.frag_p_c_z, null);
			mProvinceListView = (ListView) view
					.findViewById(R.id.province_listview);
			mCityListView = (ListView) view.findViewById(R.id.city_listviw);
			mZoneListView = (ListView) view.findViewById(R.id.zone_listview);
			mProvinceText = (TextView) view.findViewById(R.id.province);
			mCityText = (TextView) view.findViewById(R.id.city);
			leftView = (TextView) view.findViewById(R.id.left);
			titleView = (TextView) view.findViewById(R.id.title);
			mProvinceView = view.findViewById(R.id.province_view);
			mCityView = view.findViewById(R.id.city_view);

			ThemeUtil.applyTheme(view);
			return view;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// Start at step one: only the province list shows, with no headers.
			mCityListView.setVisibility(View.GONE);
			mZoneListView.setVisibility(View.GONE);
			mProvinceView.setVisibility(View.GONE);
			mCityView.setVisibility(View.GONE);

			leftView.setVisibility(View.VISIBLE);
			leftView.setText(R.string.back);
			leftView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getFragmentManager().popBackStack();

				}
			});
			titleView.setText(R.string.select_province);

			mProvinceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Selecting a province hides its list, shows the city list and the province
					// header with the chosen name, then loads that province's cities by the tapped
					// index.
					selectedProvince = (String) mProvinceItems.getItem(position)
							.getData();
					titleView.setText(R.string.select_city);
					mProvinceListView.setVisibility(View.GONE);
					mCityListView.setVisibility(View.VISIBLE);
					mProvinceView.setVisibility(View.VISIBLE);
					mProvinceText.setText(selectedProvince);
					mProvinceView.setBackgroundColor(getResources().getColor(
							R.color.gray_ed));
					// position is valid for provinceData because items were added in provinceList
					// order.
					initialCity(position);

				}
			});
			mCityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					selectedCity = (String) mCityItems.getItem(position)
							.getData();
					// Same move one step on: the province header is recoloured to dark_ed, the
					// city header takes gray_ed, and zones load for the tapped city.
					titleView.setText(R.string.select_area);
					mCityListView.setVisibility(View.GONE);
					mZoneListView.setVisibility(View.VISIBLE);
					mCityView.setVisibility(View.VISIBLE);
					mCityText.setText(selectedCity);
					mProvinceView.setBackgroundColor(getResources().getColor(
							R.color.dark_ed));
					mCityView.setBackgroundColor(getResources().getColor(
							R.color.gray_ed));
					initialZone(position);

				}
			});
			mZoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					selectedArea = (String) mZoneItems.getItem(position)
							.getData();
					// The region is written back only when all three names are set, but the picker
					// closes either way.
					if (selectedProvince != "" && selectedCity != ""
							&& selectedArea != "") {
						String strAdd = selectedProvince + selectedCity
								+ selectedArea;
						setAddressText(strAdd);

					}
					getFragmentManager().popBackStack();

				}
			});

			// Going back to step one only changes visibility; the earlier selections stay until
			// the next tap overwrites them.
			mProvinceView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mProvinceListView.setVisibility(View.VISIBLE);
					mCityListView.setVisibility(View.GONE);
					mZoneListView.setVisibility(View.GONE);
					mProvinceView.setVisibility(View.GONE);
					mCityView.setVisibility(View.GONE);
					titleView.setText(R.string.select_province);

				}
			});
			// Returns to step two with the province header still shown; the zone list is hidden
			// but keeps its items until a city is tapped again.
			mCityView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mProvinceListView.setVisibility(View.GONE);
					mCityListView.setVisibility(View.VISIBLE);
					mZoneListView.setVisibility(View.GONE);
					mProvinceView.setVisibility(View.VISIBLE);
					mCityView.setVisibility(View.GONE);
					titleView.setText(R.string.select_city);

				}
			});
			InitialProvince();

		}

		private void InitialProvince() {
			try {
				// getProvince reads the local countries.db file and returns names under key 1 and
				// name-to-id maps under key 0; the raw List types make these assignments
				// unchecked.
				Map<Integer, List> data = AddressUtil
						.getProvince(FileUtil.getLocalFilePath("countries.db"));
				provinceList = data.get(1);
				provinceData = data.get(0);
				// Clearing first keeps a reload from appending a second copy of the names.
				mProvinceItems.clear();
				for (String province : provinceList) {

					mProvinceItems.addItem(new ProvinceListItem(province));
				}
				mProvinceListView.setAdapter(mProvinceAdapter);

			} catch (Exception e) {

			}

		}

		private void initialCity(int position) {
			try {
				Map<String, Integer> data = provinceData.get(position);
				// Unboxes the id stored under the selected name, which works only because the tap
				// handler sets selectedProvince before calling this method.
				int pid = data.get(selectedProvince);
				Map<Integer, List> citymap = AddressUtil.getCityByPid(pid,
						FileUtil.getLocalFilePath("countries.db"));
				// Same key scheme as getProvince: key 1 holds names and key 0 holds name-to-id
				// maps.
				cityList = citymap.get(1);
				cityData = citymap.get(0);
				mCityItems.clear();
				for (String city : cityList) {
					mCityItems.addItem(new CityListItem(city));
				}
				mCityListView.setAdapter(mCityAdapter);

			} catch (Exception e) {

			}
		}

		private void initialZone(int position) {

			try {
				Map<String, Integer> data = cityData.get(position);
				// Uses the city id in the same way initialCity uses the province id.
				int pid = data.get(selectedCity);
				List<String> listArea = AddressUtil.getAreaByPid(pid,
						FileUtil.getLocalFilePath("countries.db"));
				mZoneItems.clear();

				for (String area : listArea) {
					mZoneItems.addItem(new ZoneListItem(area));
				}
				mZoneListView.setAdapter(mZoneAdapter);
				// A city with no zones finishes at step two: the form gets province and city plus
				// the current selectedArea, which is still empty unless a zone was chosen in an
				// earlier pass, and the picker closes.
				if (mZoneItems.count() == 0) {
					String strAdd = selectedProvince + selectedCity
							+ selectedArea;
					setAddressText(strAdd);
					getFragmentManager().popBackStack();
				}

			} catch (Exception e) {

			}

		}

		/**
		 * The three item classes differ only in layout; each shows its name string in R.id.text
		 * and reports itself interactive.
		 */
		public class ProvinceListItem extends GenericListItem<String> {
			static final int LAYOUT = R.layout.province_list_item;

			public ProvinceListItem(String data) {
				super(data, LAYOUT, true);
			}

			@Override
			public boolean isInteractive() {
				return true;
			}

			@Override
			public void prepareView(View view) {
				super.prepareView(view);

				TextView textView = (TextView) view.findViewById(R.id.text);
				textView.setText(getData());
			}

		}

		public class CityListItem extends GenericListItem<String> {
			static final int LAYOUT = R.layout.city_list_item;

			public CityListItem(String data) {
				super(data, LAYOUT, true);
			}

			@Override
			public boolean isInteractive() {
				return true;
			}

			@Override
			public void prepareView(View view) {
				super.prepareView(view);

				TextView textView = (TextView) view.findViewById(R.id.text);
				textView.setText(getData());
			}

		}

		public class ZoneListItem extends GenericListItem<String> {
			static final int LAYOUT = R.layout.zone_list_item;

			public ZoneListItem(String data) {
				super(data, LAYOUT, true);
			}

			@Override
			public boolean isInteractive() {
				return true;
			}

			@Override
			public void prepareView(View view) {
				super.prepareView(view);

				TextView textView = (TextView) view.findViewById(R.id.text);
				textView.setText(getData());
			}

		}
	}

}
