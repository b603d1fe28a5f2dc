package com.drarano.framework.nusp.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ProfileInfo implements Parcelable , Comparable {
	private String profileType; // e.g. H264 or MJPEG
	private String profileUrl;
	private String profileRes; // resolution as WIDTHxHEIGHT

	@Override
	public int compareTo(Object another) {
		// The argument is cast, so comparing with anything other than a ProfileInfo throws
		// ClassCastException.
		return compare((ProfileInfo)another);
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}


	public String getProfileType() {
		return profileType;
	}

	public void setProfileType(String profileType) {
		this.profileType = profileType;
	}

	public String getProfileUrl() {
		return profileUrl;
	}

	public void setProfileUrl(String profileUrl) {
		this.profileUrl = profileUrl;
	}

	public String getProfileRes() {
		return profileRes;
	}

	public void setProfileRes(String profileRes) {
		this.profileRes = profileRes;
	}
	@Override
	public String toString() {
		return "ProfileInfo [profileType=" + profileType + ", profileUrl="
				+ profileUrl + ", profileRes=" + profileRes + "]";
	}


	/**
	 * Ranks this profile against another one. A higher resolution height ranks higher.
	 * At the same resolution, MJPEG ranks higher above a height of 720 and H264 ranks
	 * higher at a height of 720 or below.
	 * 
	 * @param next The profile to compare against this profile
	 * @return	1 if this profile ranks higher, 0 if resolution and type are equal, otherwise -1
	 */
	public int compare(ProfileInfo next) {
		int i = -2;
		// Throws NullPointerException if this profile's resolution or type was never set.
		if (profileRes.equals(next.profileRes)) {
			if (profileType.equals(next.profileType))
				return 0;

			// profileRes must be WIDTHxHEIGHT, so "1280x720" gives 720. A value without "x" throws
			// ArrayIndexOutOfBoundsException, and a non-numeric height throws
			// NumberFormatException.
			int height = Integer.valueOf(profileRes.split("x")[1]);

			// MJPEG above a height of 720
			if (height > 720 ) {
				i = (profileType.equals("MJPEG")) ? 1 : -1;
			}
			// H264 at a height of 720 and below
			else if (height <= 720) {
				i = (profileType.equals("H264")) ? 1 : -1;
			}
		} else {
			int oldHeight = Integer.valueOf(profileRes.split("x")[1]).intValue();
			int newHeight = Integer.valueOf(next.profileRes.split("x")[1]).intValue();
			// Only heights count here, so "1280x720" against "960x720" returns -1 in either order.
			i = (oldHeight > newHeight) ? 1 : -1;
		}
		return i;
	}
}
