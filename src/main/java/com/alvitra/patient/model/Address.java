/*
 * Parses an address_list JSON array into Address items, each holding a primary key, recipient
 * name, recipient mobile, address text and its index in the array. The public constructor yields a
 * wrapper whose only filled field is the list; the item fields live on the list elements, which
 * the private constructor builds.
 */
package com.alvitra.patient.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Address {
	private int mPosition;
	private List<Address> mList;
	private int mPk;
	private String mRecipientName;
	private String mRecipientMobile;
	private String mAddress;

	public Address(JSONObject jsonObject) {
		JSONArray array = jsonObject.optJSONArray("address_list");
		List<Address> list = new ArrayList<Address>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject addressObject = array.optJSONObject(i);
			Address address = new Address(addressObject.optInt("pk"),
					addressObject.optString("recipient_name"),
					addressObject.optString("recipient_mobile"),
					addressObject.optString("address"), i);
			// Items are added in array order, so each item's getPosition equals its index in
			// getList.
			list.add(address);
		}
		this.mList = list;
	}

	private Address(int pk, String recipientName, String recipientMobile,
			String address, int position) {
		this.mPk = pk;
		this.mRecipientName = recipientName;
		this.mRecipientMobile = recipientMobile;
		this.mAddress = address;
		this.mPosition = position;
	}

	public int getPk() {
		return mPk;
	}

	public String getRecipientName() {
		return mRecipientName;
	}

	public String getRecipientMobile() {
		return mRecipientMobile;
	}

	public String getAddress() {
		return mAddress;
	}

	public List<Address> getList() {
		return mList;
	}

	public int getPosition() {
		return mPosition;
	}
}
