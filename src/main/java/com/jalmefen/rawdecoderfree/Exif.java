package com.jalmefen.rawdecoderfree;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.Tag;

import java.io.File;
import java.io.IOException;

/**
 * Each field is left null, or 0 for orientation, when its tag is absent.
 */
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
		// If a tag appears in several directories, the last one read wins.
		for (Directory directory : metadata.getDirectories()) {
			for (Tag tag : directory.getTags()) {
				if (tag.getTagType() == 0x829D) {
					exif.aperture = tag.getDescription();
				}

				if (tag.getTagType() == 0x010F) {
					exif.make = tag.getDescription();
				}

				if (tag.getTagType() == 0x0110) {
					exif.model = tag.getDescription();
				}

				// Both tags write the same field, so whichever is read later wins.
				if (tag.getTagType() == 0x9201 || tag.getTagType() == 0x829A) {
					exif.shutterSpeed = calculateShutter(tag.getDescription());
				}
				if (tag.getTagType() == 0x8827) {
					exif.iso = tag.getDescription();
				}
				if (tag.getTagType() == 0x920A) {
					exif.focalLength = tag.getDescription();
				}
				if (tag.getTagType() == 0xA434) {
					exif.lens = tag.getDescription();
				}
				if (tag.getTagType() == 0xA434) {
					exif.lens = tag.getDescription();
				}
				if (tag.getTagType() == 0x0112) {
					exif.orientation = directory.getInt(0x0112);
				}
			}
		}
		return exif;
	}

	/**
	 * Turns a fraction such as "10/2000 sec" into "1/200 sec". Values of one second or more, and
	 * any text that cannot be parsed, including null, are returned unchanged.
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
