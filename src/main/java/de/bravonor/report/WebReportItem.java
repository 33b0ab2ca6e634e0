/*
 * Describes one web report entry: display name, code, server path, sort order and a signed flag,
 * passed between components as a Parcelable. getPdfPath derives the PDF file name from the path,
 * and getOrder shifts the order of unsigned entries. An attached fragment is kept but not written
 * to the parcel, so it is null after unparceling.
 */
package de.bravonor.report;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.fragment.app.Fragment;

public class WebReportItem implements Parcelable
{
	private static final String logPrefix = WebReportItem.class.getSimpleName() + ",";
	String name;

	String code;

	String path;

	Fragment fragment;

	int order;

	Bundle extras = null;

	/**
	 * Signed state kept as byte 1 or 0 so writeByte can store it.
	 */
	byte signed = 0;

	public WebReportItem(String name, String path, String code, int order, boolean signed)
	{
		this.name = name;
		this.path = path;
		this.code = code;
		this.order = order;
		if (signed)
			this.signed = 1;
	}

	public Fragment getFragment()
	{
		return fragment;
	}

	/**
	 * Unsigned entries above 100 drop by 100, so 105 becomes 5; a signed 105 stays 105.
	 */
	public int getOrder()
	{
		if (signed == 0 && order > 100)
			return order - 100;
		else
			return order;
	}
	
	/**
	 * A path of KalendariumReport.aspx gives kalendarium.pdf, or kalendariumsign.pdf when signed.
	 */
	public String getPdfPath()
	{
		if(signed == 0)
		  return path.replace("Kalendarium", "kalendarium").replace("Report", "").replace(".aspx", ".pdf");
		else
		  return path.replace("Kalendarium", "kalendarium").replace("Report", "").replace(".aspx", "sign.pdf");
	}

	public Bundle getExtras()
	{
		return extras;
	}

	public String getCode()
	{
		return code;
	}

	public String getPath()
	{
		return path;
	}

	public String getName()
	{
		return name;
	}

	public void setFragment(Fragment frag)
	{
		fragment = frag;
	}

	public void setExtras(Bundle extras)
	{
		this.extras = extras;
	}

	public void setSigned(boolean sig)
	{
		if (sig)
			this.signed = 1;
		else
			this.signed = 0;
	}

	@Override
	public String toString()
	{
		return name;
	}

	public static final Parcelable.Creator<WebReportItem> CREATOR = new Parcelable.Creator<WebReportItem>()
	{
		@Override
		public WebReportItem createFromParcel(Parcel in)
		{
			return new WebReportItem(in);
		}

		@Override
		public WebReportItem[] newArray(int size)
		{
			return new WebReportItem[size];
		}
	};

	/**
	 * Field order must match the reading constructor; errors are only logged.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		try
		{
			dest.writeString(name);
			dest.writeString(code);
			dest.writeString(path);
			dest.writeBundle(extras);
			dest.writeInt(order);
			dest.writeByte(signed);
		} catch (Exception e)
		{
			Log.e("bau-mobil", logPrefix + " ToParcel " + e.toString());
		}

	}

	/**
	 * Reads in write order; a failure leaves the remaining fields at their defaults.
	 */
	protected WebReportItem(Parcel in)
	{
		try
		{
			name = in.readString();
			code = in.readString();
			path = in.readString();
			extras = in.readBundle();
			order = in.readInt();
			signed = in.readByte();
		} catch (Exception e)
		{
			Log.e("bau-mobil", logPrefix + " Parcel in "+ e.toString());
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

}
