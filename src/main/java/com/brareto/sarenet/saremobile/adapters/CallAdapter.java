/*
 * Backs a list of past calls: each row shows the contact name or bare number, a contact photo
 * loaded by Picasso, the call time reformatted, a connected or not-connected icon and an optional
 * error line. The Call list is kept by reference, so adding, removing and clearing through the
 * adapter also change the caller's list. Every change except clear notifies the attached view.
 * getView reuses recycled rows through a ViewHolder stored as the view tag the first time a row is
 * inflated.
 */
package com.brareto.sarenet.saremobile.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brareto.sarenet.saremobile.R;
import com.brareto.sarenet.saremobile.database.CallStatus;
import com.brareto.sarenet.saremobile.models.Call;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CallAdapter extends BaseAdapter {

	private static final String TAG = CallAdapter.class.getSimpleName();
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<Call> mData = new ArrayList<Call>();

	public CallAdapter(Context mContext, ArrayList<Call> objects) {

		this.mContext = mContext;
        this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.mData = objects;
	}
	
	/**
	 * The list passed in must really be an ArrayList, or the cast throws ClassCastException; the
	 * activity's base context is kept for Picasso.
	 */
	public CallAdapter(FragmentActivity activity, List<Call> calls) {
		this.mData = (ArrayList<Call>) calls;
        this.mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mContext = activity.getBaseContext();
	}

	public void addItem(Call call) {
		mData.add(call);		
		notifyDataSetChanged();
	}
	
	/**
	 * Does not call notifyDataSetChanged, so an attached list shows the emptied data only after
	 * the next notification, such as the one from addAllItems.
	 */
	public void clear() {
		mData.clear();		
	}

	public void addAllItems(List<Call> calls) {
		mData.addAll(calls);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Call getItem(int index) {
		return mData.get(index);
	}

	@Override
	public long getItemId(int index) {
		// Every row reports id 0, so row ids carry no information; the position with getItem
		// identifies a row.
		return 0;
	}

	public void removeItem(int index) {
		mData.remove(index);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no recycled row is available, so row_call is inflated and its
		// child views are cached in a ViewHolder set as the tag, which lets later reuse skip
		// findViewById.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_call, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.photo = (ImageView) convertView.findViewById(R.id.photo);
			holder.phone = (TextView) convertView.findViewById(R.id.phone);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.status = (ImageView) convertView.findViewById(R.id.status);
			holder.error = (TextView) convertView.findViewById(R.id.error);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Call call = mData.get(position);
		
		// Contact name
		if (call.getName().equals(""))
		{
			// A contact with an empty name shows its number in the name field and blanks the phone
			// field, so a recycled row does not keep the previous row's number.
			holder.name.setText(call.getPhone());
			holder.phone.setText("");
		}
		else
		{
			holder.name.setText(call.getName());
			holder.phone.setText(call.getPhone());
		}
		
		// Contact photo
		if (call.getPhoto() != null && ! call.getPhoto().equals("")){
            // The stored photo string is parsed as a URI; if it cannot be loaded, error() shows
            // the default contact picture instead.
            Uri urlPhoto = Uri.parse(call.getPhoto());

            Picasso.with(mContext)
                    .load(urlPhoto)
                    .placeholder(R.drawable.ic_contact_picture_holo_light)
                    .error(R.drawable.ic_contact_picture_holo_light)
                    .fit().centerCrop()
                    .into(holder.photo);
		}
		else {
            // Loading the default drawable through Picasso, rather than setting it directly, also
            // replaces any earlier Picasso request still bound to this recycled ImageView.
            Picasso.with(mContext)
                    .load(R.drawable.ic_contact_picture_holo_light)
                    .placeholder(R.drawable.ic_contact_picture_holo_light)
                    .error(R.drawable.ic_contact_picture_holo_light)
                    .fit().centerCrop()
                    .into(holder.photo);
		}

		
		// Call date
		SimpleDateFormat sourceDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Dates are stored as yyyy-MM-dd HH:mm:ss by CallHistoryDataSource and shown as yyyy/MM/dd
		// HH:mm:ss, so only the dashes turn into slashes.
		SimpleDateFormat prettyFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		try {
			Date callDate = sourceDate.parse(call.getCallDate());
			holder.date.setText(prettyFormat.format(callDate));
		} catch (ParseException e) {
			// On a parse failure the date text is left untouched, so a recycled row keeps the
			// previous row's date.
			e.printStackTrace();
		}
		

		// Only CONECTADO gets the connected icon; NO_CONECTADO and ACCESO_DENEGADO both fall to
		// no_connected.
		if (call.getStatus().equals(CallStatus.CONECTADO))
		{

            Picasso.with(mContext)
                    .load(R.drawable.connected)
                    .fit()
                    .into(holder.status);
		}
		else
		{

            Picasso.with(mContext)
                    .load(R.drawable.no_connected)
                    .fit()
                    .into(holder.status);
		}

	
		// call.getError() must not be null; registerCall stores an empty string for calls without
		// error, and GONE rather than INVISIBLE collapses the space of the error line.
		if (!call.getError().equals(""))
		{
			holder.error.setText("Error - "+call.getError());
			holder.error.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.error.setVisibility(View.GONE);	
		}
		
		
		return convertView;
	}

	/**
	 * Child views of one row, looked up once at inflation and reused every time the row is
	 * recycled.
	 */
	static class ViewHolder {
		TextView name;
		TextView date;
		TextView phone;
		ImageView photo;
		ImageView status;
		TextView error;
	}
	
	
}
