package com.brareto.sarenet.saremobile.adapters;

import android.app.Activity;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * One row per phone number of a contact; a row's item is the number string.
 */
public class PhoneAdapter extends ArrayAdapter<String> {

	public PhoneAdapter(Activity activity, ArrayList<String> phones) {
		super(activity, android.R.layout.simple_list_item_1, phones);
	}
}
