/*
 * Media metadata built on CameraModels: title, artist, album and genre are kept in fields of this
 * class, while the codec-spec, sample-rate and bit-rate accessors pass straight through to the
 * superclass. The setters for sample rate and bit rate take an Integer and unbox it, so passing
 * null throws NullPointerException.
 */
package com.drarano.audio.info;

import com.drarano.framework.nusp.model.CameraModels;

public class MediaInfo extends CameraModels
{
    private String title, artist, album, genre;

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String getArtist() {
		return artist;
	}

	@Override
	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getAlbum() {
		return album;
	}

	/**
	 * Returns the value just stored, so the call can be used in an expression.
	 */
	public String setAlbum(String album) {
		return this.album = album;
	}

	@Override
	public String getGenre() {
		return genre;
	}

	@Override
	public void setGenre(String genre) {
		this.genre = genre;
	}

	@Override
	public String getCompoundSpec() {
		return super.getCompoundSpec();
	}

	@Override
	public void setCompoundSpec(String compoundSpec) {
		super.setCompoundSpec(compoundSpec);
	}

	@Override
	public int getSampleRate() {
		return super.getSampleRate();
	}

	public void setSampleRate(Integer sampleRate) {
		super.applySampleRate(sampleRate.intValue());
	}

	@Override
	public String getExtraCompoundSpec() {
		return super.getExtraCompoundSpec();
	}

	@Override
	public void setExtraCompoundSpec(String compoudSpec) {
		super.setExtraCompoundSpec(compoudSpec);
	}

	@Override
	public int getBitRate() {
		return super.getBitRate();
	}

	public void setBitRate(Integer bitRate) {
		super.applyBitRate(bitRate.intValue());
	}
}
