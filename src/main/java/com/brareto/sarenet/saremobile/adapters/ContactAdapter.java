package com.brareto.sarenet.saremobile.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brareto.sarenet.saremobile.R;
import com.brareto.sarenet.saremobile.models.Contact;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * One row per contact, its name and photo. The filter inherited from ArrayAdapter keeps the
 * contacts one of whose name's words starts with the search text (Contact.toString is the name).
 */
public class ContactAdapter extends ArrayAdapter<Contact> {

	private Activity mActivity;

	public ContactAdapter(Activity activity, List<Contact> contacts) {
		super(activity, R.layout.row_contact, R.id.name, contacts);
		this.mActivity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		ImageView photo = (ImageView) row.findViewById(R.id.photo);
		String uri = getItem(position).getPhoto();
		// Loaded even with no photo, so a recycled row does not keep another contact's picture.
		if (uri != null && !uri.equals("")) {
			Picasso.with(mActivity).load(uri).placeholder(R.drawable.ic_contact_picture_holo_light)
					.error(R.drawable.ic_contact_picture_holo_light).fit().centerCrop().into(photo);
		} else {
			Picasso.with(mActivity).load(R.drawable.ic_contact_picture_holo_light).fit().centerCrop().into(photo);
		}
		return row;
	}
}
