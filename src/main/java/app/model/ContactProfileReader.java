/*
 * Reads the device owner's profile from the contacts provider into a ProfileData holding emails,
 * phones, names and a photo URI. readProfile calls queryProfile, which fetches the profile's data
 * rows limited to four MIME types. Each row is then handed, by its MIME type column, to the
 * matching ProfileData add or set method. Any failure yields an empty ProfileData instead.
 */
package app.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ContactProfileReader {

	/**
	 * Prepended to debug log messages so they name this class.
	 */
	private static final String logPrefix = ContactProfileReader.class.getSimpleName() + ", ";

	/**
	 * The order of projection fixes the indexes below, and each index must match its column's
	 * position; FAMILY_NAME is third, so FAMILY_NAME_INDEX is 2 and GIVEN_NAME_INDEX is 3.
	 */
	private interface ProfileColumns {
		static final String[] projection = new String [] {
			Email.ADDRESS,
			Email.IS_PRIMARY,
			StructuredName.FAMILY_NAME,
			StructuredName.GIVEN_NAME,
			Phone.NUMBER,
			Phone.IS_PRIMARY,
			Photo.PHOTO_URI,
			ContactsContract.Contacts.Data.MIMETYPE
		};
		static final int ADDRESS_INDEX = 0;
		static final int EMAIL_IS_PRIMARY_INDEX = 1;
		static final int GIVEN_NAME_INDEX = 3;
		static final int FAMILY_NAME_INDEX = 2;
		static final int NUMBER_INDEX = 4;
		static final int PHONE_IS_PRIMARY_INDEX = 5;
		static final int PHOTO_URI_INDEX = 6;
		static final int MIMETYPE_INDEX = 7;
	}

	/**
	 * Accumulates profile values; a primary email or phone is stored separately and is also kept
	 * in the full list, so it appears in both.
	 */
	public static class ProfileData {
		private List<String> emails = new ArrayList<String>();
		private List<String> phones = new ArrayList<String>();
		private List<String> names = new ArrayList<String>();

		private String primaryEmail;
		private String primaryPhone;

		private Uri photoUri;

		public void addEmail(String address, boolean primary) {
			if (address == null) return;
			// If several rows are primary, the last one read becomes primaryEmail.
			if (primary) {
				primaryEmail = address;
				emails.add(address);
			} else {
				emails.add(address);
			}
		}

		public void addName(String name) {
			if (name != null) {
				names.add(name);
			}
		}

		public void addPhone(String number, boolean primary) {
			if (number == null) return;
			if (primary) {
				primaryPhone = number;
				phones.add(number);
			} else {
				phones.add(number);
			}
		}

		/**
		 * A null URI leaves any earlier photo URI in place.
		 */
		public void setPhotoUri(Uri photoUri) {
			if (photoUri != null) {
				this.photoUri = photoUri;
			}
		}

		public List<String> getNames() {
			return names;
		}
	}

	/**
	 * Any exception from the query or the cursor reads is logged at debug level and replaced by an
	 * empty ProfileData, so this never returns null.
	 */
	public static ProfileData readProfile(Context context) {
		ProfileData profile;
		try {
			profile = queryProfile(context);
		} catch (Exception e) {
			Log.d("sample-app", logPrefix + e.getMessage());
			profile = new ProfileData();
		}
		return profile;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private static ProfileData queryProfile(Context context) {
		// Points at the data directory of the profile contact, giving one row per data item rather
		// than one row per contact.
		Uri dataUri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
		// The selection keeps only email, structured name, phone and photo rows; sorting by
		// is_primary descending puts rows marked primary before the others.
		Cursor cursor = context.getContentResolver().query(dataUri,
			ProfileColumns.projection,
			ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=?",
			new String[]{ ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
				ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
				ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
				ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE },
			ContactsContract.CommonDataKinds.Phone.IS_PRIMARY + " DESC");

		ProfileData profile = new ProfileData();
		while (cursor.moveToNext()) {
			// Each row carries one data kind, so only the columns for its MIME type are read.
			String itemType = cursor.getString(ProfileColumns.MIMETYPE_INDEX);
			if (itemType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
				String email = cursor.getString(ProfileColumns.ADDRESS_INDEX);
				// is_primary is stored as an integer, and any positive value counts as primary.
				boolean emailPrimary = (cursor.getInt(ProfileColumns.EMAIL_IS_PRIMARY_INDEX) > 0);
				profile.addEmail(email, emailPrimary);
			} else if (itemType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
				String givenName = cursor.getString(ProfileColumns.GIVEN_NAME_INDEX);
				String familyName = cursor.getString(ProfileColumns.FAMILY_NAME_INDEX);
				// Given and family names are joined by one space; for example, Ann and Lee give
				// "Ann Lee".
				profile.addName(givenName + " " + familyName);
			} else if (itemType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
				String phone = cursor.getString(ProfileColumns.NUMBER_INDEX);
				boolean phonePrimary = (cursor.getInt(ProfileColumns.PHONE_IS_PRIMARY_INDEX) > 0);
				profile.addPhone(phone, phonePrimary);
			} else if (itemType.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
				String photoUriString = cursor.getString(ProfileColumns.PHOTO_URI_INDEX);
				Uri photoUri = photoUriString != null ? Uri.parse(photoUriString) : null;
				profile.setPhotoUri(photoUri);
			}
		}
		cursor.close();

		return profile;
	}
}
