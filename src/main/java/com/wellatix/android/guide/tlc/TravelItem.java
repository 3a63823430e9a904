/*
 * Holds one tlc record as plain strings, string arrays and optional coordinates, together with a
 * distance in metres that is set from outside. The singular code, contentcode and type accessors
 * read and replace only the first element of their arrays. create records the file stem the item
 * came from. toTlcString writes the item back out through TravelContentRepository.writeToBuffer,
 * and toString returns that same text. clone gives a shallow copy.
 */
package com.wellatix.android.guide.tlc;

import com.wellatix.android.guide.helper.LocationHelper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;

/**
 * One record of a tlc file. The parser fills the array forms (codes, contentcodes, types);
 * the singular getters and setters are views of their first element.
 */
public class TravelItem implements Serializable, Cloneable {

	/**
	 * Fixed version for Java serialization; changing it makes items serialized with the old value
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String headline;
	private String cat;
	private String description;
	private String content;
	private String screentype;
	private String icon;
	private String image;
	private String imgbeschreibung;
	private String slideshow;
	private String author;
	private String contentAuthor;
	private String phone;
	private String email;
	private String website;
	private String bookingWebsite;
	private String contactData;
	private String businessHours;
	private String price;
	private String eventdate;
	private String audiotour;
	private String file;
	private String filename;
	private String hall;
	private String vmarketlink;
	private String videolink;
	private String rate;
	private String refId;
	private String refFile;
	private String presentAction;
	private String fromForPinn;
	/**
	 * Array fields are stored and returned by reference, not copied, so a caller that changes an
	 * element changes this item too.
	 */
	private String[] codes;
	private String[] contentcodes;
	private String[] types;
	private String[] contents;
	private String[] telblock;
	/**
	 * Boxed so a missing coordinate is null rather than 0.0; hasLocation needs both coordinates
	 * set.
	 */
	private Double latitude;
	private Double longitude;
	/**
	 * Only shown when hasLocation is true; getDistanceFormatted ignores it otherwise.
	 */
	private int distanceInMetre;
	/**
	 * Set only by create, with no setter; items built with the no-arg constructor keep null here.
	 */
	private String sourceFile;

	/**
	 * Leaves every reference field null and the distance at 0.
	 */
	public TravelItem() {
	}

	/**
	 * Makes an empty item that remembers the file stem it was read from: "from" unless it is
	 * missing, "na" or a raw resource number, else "id".
	 */
	public static TravelItem create(String id, String from) {
		TravelItem item = new TravelItem();
		// Examples: create("12", "na"), create("12", "4711") and create("12", null) all store
		// "12", while create("12", "museum") stores "museum". matches tests the whole string, so
		// "a12" is kept as given.
		item.sourceFile = (from == null || from.equals("na") || from.matches("\\d+")) ? id : from;
		return item;
	}

	public String getHeadline() {
		return headline;
	}

	public void setHeadline(String headline) {
		this.headline = headline;
	}

	public String getCat() {
		return cat;
	}

	public void setCat(String cat) {
		this.cat = cat;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getScreentype() {
		return screentype;
	}

	public void setScreentype(String screentype) {
		this.screentype = screentype;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getImgbeschreibung() {
		return imgbeschreibung;
	}

	public void setImgbeschreibung(String imgbeschreibung) {
		this.imgbeschreibung = imgbeschreibung;
	}

	public String getSlideshow() {
		return slideshow;
	}

	public void setSlideshow(String slideshow) {
		this.slideshow = slideshow;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getContentAuthor() {
		return contentAuthor;
	}

	public void setContentAuthor(String contentAuthor) {
		this.contentAuthor = contentAuthor;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getBookingWebsite() {
		return bookingWebsite;
	}

	public void setBookingWebsite(String bookingWebsite) {
		this.bookingWebsite = bookingWebsite;
	}

	public String getContactData() {
		return contactData;
	}

	public void setContactData(String contactData) {
		this.contactData = contactData;
	}

	public String getBusinessHours() {
		return businessHours;
	}

	public void setBusinessHours(String businessHours) {
		this.businessHours = businessHours;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getEventdate() {
		return eventdate;
	}

	public void setEventdate(String eventdate) {
		this.eventdate = eventdate;
	}

	public String getAudiotour() {
		return audiotour;
	}

	public void setAudiotour(String audiotour) {
		this.audiotour = audiotour;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getHall() {
		return hall;
	}

	public void setHall(String hall) {
		this.hall = hall;
	}

	public String getVmarketlink() {
		return vmarketlink;
	}

	public void setVmarketlink(String vmarketlink) {
		this.vmarketlink = vmarketlink;
	}

	public String getVideolink() {
		return videolink;
	}

	public void setVideolink(String videolink) {
		this.videolink = videolink;
	}

	public String getRate() {
		return rate;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}

	public String getRefId() {
		return refId;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	public String getRefFile() {
		return refFile;
	}

	public void setRefFile(String refFile) {
		this.refFile = refFile;
	}

	public String getPresentAction() {
		return presentAction;
	}

	public void setPresentAction(String presentAction) {
		this.presentAction = presentAction;
	}

	public String getFromForPinn() {
		return fromForPinn;
	}

	public void setFromForPinn(String fromForPinn) {
		this.fromForPinn = fromForPinn;
	}

	public String[] getCodes() {
		return codes;
	}

	public void setCodes(String[] codes) {
		this.codes = codes;
	}

	public String[] getContentcodes() {
		return contentcodes;
	}

	public void setContentcodes(String[] contentcodes) {
		this.contentcodes = contentcodes;
	}

	public String[] getTypes() {
		return types;
	}

	public void setTypes(String[] types) {
		this.types = types;
	}

	public String[] getContents() {
		return contents;
	}

	public void setContents(String[] contents) {
		this.contents = contents;
	}

	public String[] getTelblock() {
		return telblock;
	}

	public void setTelblock(String[] telblock) {
		this.telblock = telblock;
	}

	/**
	 * Null when the array is null or empty; any further elements are ignored.
	 */
	public String getCode() {
		return codes != null && codes.length > 0 ? codes[0] : null;
	}

	/**
	 * Replaces the whole array: setCode("x") on an item with codes {"a","b"} leaves {"x"}, and
	 * null clears every code.
	 */
	public void setCode(String value) {
		codes = value == null ? null : new String[]{value};
	}

	public String getContentcode() {
		return contentcodes != null && contentcodes.length > 0 ? contentcodes[0] : null;
	}

	/**
	 * Like setCode, this drops every other content code, and null clears the array.
	 */
	public void setContentcode(String value) {
		contentcodes = value == null ? null : new String[]{value};
	}

	public String getType() {
		return types != null && types.length > 0 ? types[0] : null;
	}

	/**
	 * Like setCode, this drops every other type, and null clears the array.
	 */
	public void setType(String value) {
		types = value == null ? null : new String[]{value};
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public int getDistanceInMetre() {
		return distanceInMetre;
	}

	public void setDistanceInMetre(int distanceInMetre) {
		this.distanceInMetre = distanceInMetre;
	}

	public String getSourceFile() {
		return sourceFile;
	}

	/**
	 * True only when both coordinates are set; a coordinate of 0.0 still counts as set.
	 */
	public boolean hasLocation() {
		return latitude != null && longitude != null;
	}

	/**
	 * Same test as hasLocation.
	 */
	public boolean isAround() {
		return hasLocation();
	}

	/**
	 * Null without a location, even if distanceInMetre was set; turning the metres into text is
	 * left to LocationHelper.formatMeters.
	 */
	public String getDistanceFormatted() {
		return hasLocation() ? LocationHelper.formatMeters(distanceInMetre) : null;
	}

	public String toTlcString() {
		StringWriter text = new StringWriter();
		try {
			BufferedWriter writer = new BufferedWriter(text);
			TravelContentRepository.writeToBuffer(writer, this);
			// Needed because text still held in the BufferedWriter would otherwise never reach the
			// StringWriter, and the result could be empty or cut short.
			writer.flush();
		} catch (IOException e) {
			// a StringWriter does not fail
		}
		return text.toString();
	}

	@Override
	public String toString() {
		// Returns the full tlc text, so logging or concatenating an item writes out the whole
		// record.
		return toTlcString();
	}

	@Override
	public TravelItem clone() {
		try {
			// Shallow: the copy shares the arrays codes, contentcodes, types, contents and
			// telblock, so changing an element in one shows in the other. setCode or setCodes on
			// the copy replaces its array without touching the original.
			return (TravelItem) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen, since the class implements Cloneable.
			throw new AssertionError(e);
		}
	}
}
