/*
 * Pulls camera settings out of an image file's metadata into public string fields, plus the
 * orientation as an int. Every tag of every metadata directory is scanned, so when a field's tag
 * appears in more than one directory, the last one read wins.
 */
package com.jalmefen.rawdecoderfree;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifDirectoryBase;

import java.io.File;
import java.io.IOException;

public class Exif {
	public String aperture;
	public String make;
	public String model;
	public String shutterSpeed;
	public String iso;
	public String focalLength;
	public String lens;
	public int orientation;
	
	public static Exif read(File fileName) throws ImageProcessingException, IOException, MetadataException {
		Metadata metadata = ImageMetadataReader.readMetadata(fileName);
		final Exif exif = new Exif();
		for (Directory directory : metadata.getDirectories()) {
			for (Tag tag : directory.getTags()) {
				if (tag.getTagType() == ExifDirectoryBase.TAG_FNUMBER) {
					exif.aperture = tag.getDescription();
				}

				if (tag.getTagType() == ExifDirectoryBase.TAG_MAKE) {
					exif.make = tag.getDescription();
				}

				if (tag.getTagType() == ExifDirectoryBase.TAG_MODEL) {
					exif.model = tag.getDescription();
				}

				// Both tags feed one field, so whichever is read later overwrites the other.
				if (tag.getTagType() == ExifDirectoryBase.TAG_SHUTTER_SPEED || tag.getTagType() == ExifDirectoryBase.TAG_EXPOSURE_TIME) {
					exif.shutterSpeed = calculateShutter(tag.getDescription());
				}
				if (tag.getTagType() == ExifDirectoryBase.TAG_ISO_EQUIVALENT) {
					exif.iso = tag.getDescription();
				}
				if (tag.getTagType() == ExifDirectoryBase.TAG_FOCAL_LENGTH) {
					exif.focalLength = tag.getDescription();
				}
				if (tag.getTagType() == ExifDirectoryBase.TAG_LENS_MODEL) {
					exif.lens = tag.getDescription();
				}
				if (tag.getTagType() == ExifDirectoryBase.TAG_ORIENTATION) {
					// A MetadataException here ends read. Without this tag, orientation stays 0.
					exif.orientation = directory.getInt(ExifDirectoryBase.TAG_ORIENTATION);
				}
			}
		}
		return exif;
	}

	/**
	 * Rewrites a fraction whose denominator is larger as 1 over their rounded ratio, so "10/2500
	 * sec" gives "1/250 sec". A value without a slash, a fraction of one or more, or a parse
	 * failure returns desc unchanged.
	 */
	private static String calculateShutter(String desc) {
		try {

			String[] tokens = desc.split(" ");
			tokens = tokens[0].split("/");
			float a = Float.parseFloat(tokens[0]);
			float b = Float.parseFloat(tokens[1]);

			if (b > a) {
				return "1/" + Math.round(b / a) + " sec";
			} else {
				return desc;
			}
		} catch (Throwable e) {
			return desc;
		}
	}
}
