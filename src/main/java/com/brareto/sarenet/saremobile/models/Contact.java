package com.brareto.sarenet.saremobile.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A phone contact: its id in the phone's contacts, name, photo URI and phone numbers. Parcelable so
 * that it can travel in the Intent that opens ContactViewActivity.
 */
public class Contact implements Parcelable {

	private Long id;
	private String name;
	private String photo;
	private ArrayList<String> phones = new ArrayList<String>();

	public Contact() {
	}

	private Contact(Parcel in) {
		id = (Long) in.readValue(Long.class.getClassLoader());
		name = in.readString();
		photo = in.readString();
		in.readStringList(phones);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public ArrayList<String> getPhones() {
		return phones;
	}

	public void setPhones(ArrayList<String> phones) {
		this.phones = phones;
	}

	/**
	 * The name, which ContactAdapter shows and its filter matches the search text against.
	 */
	@Override
	public String toString() {
		return name == null ? "" : name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(id);
		dest.writeString(name);
		dest.writeString(photo);
		dest.writeStringList(phones);
	}

	public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
		@Override
		public Contact createFromParcel(Parcel in) {
			return new Contact(in);
		}

		@Override
		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};
}
