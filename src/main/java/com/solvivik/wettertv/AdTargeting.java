package com.solvivik.wettertv;

import java.io.Serializable;

/**
 * 
 * Plain Old Java Bean AdTargeting class
 * 
 * 
 */
public class AdTargeting implements Serializable {

	/**
	 * Objects serialized under a different serialVersionUID fail to deserialize, so change this
	 * only when the fields change incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * AdvantageAds.setTargeting sends these values as prf[...] ad server parameters. String fields
	 * that are never set stay null.
	 */
	private String region;
	private String current_place;
	/**
	 * tt and sym default to 0 and are always sent, as "0" when unset.
	 */
	private int tt;
	private String province;
	private String continent;
	private int sym;
	private String measured_place;
	private String country;
	/**
	 * Unset coordinates are 0.0 and are sent as "0.0", not left out.
	 */
	private double lat, lng;

	/**
	 * @return the region
	 */
	public String getRegion() {
		return region;
	}

	/**
	 * @param region
	 *            the region to set
	 */
	public void setRegion(String region) {
		this.region = region;
	}

	/**
	 * @return the current_place
	 */
	public String getCurrent_place() {
		return current_place;
	}

	/**
	 * @param current_place
	 *            the current_place to set
	 */
	public void setCurrent_place(String current_place) {
		this.current_place = current_place;
	}

	/**
	 * @return the tt
	 */
	public int getTt() {
		return tt;
	}

	/**
	 * @param tt
	 *            the tt to set
	 */
	public void setTt(int tt) {
		this.tt = tt;
	}

	/**
	 * @return the province
	 */
	public String getProvince() {
		return province;
	}

	/**
	 * @param province
	 *            the province to set
	 */
	public void setProvince(String province) {
		this.province = province;
	}

	/**
	 * @return the continent
	 */
	public String getContinent() {
		return continent;
	}

	/**
	 * @param continent
	 *            the continent to set
	 */
	public void setContinent(String continent) {
		this.continent = continent;
	}

	/**
	 * @return the sym
	 */
	public int getSym() {
		return sym;
	}

	/**
	 * @param sym
	 *            the sym to set
	 */
	public void setSym(int sym) {
		this.sym = sym;
	}

	/**
	 * @return the measured_place
	 */
	public String getMeasured_place() {
		return measured_place;
	}

	/**
	 * @param measured_place
	 *            the measured_place to set
	 */
	public void setMeasured_place(String measured_place) {
		this.measured_place = measured_place;
	}

	/**
	 * @return the country
	 */
	public String getCountry() {
		return country;
	}

	/**
	 * @param country
	 *            the country to set
	 */
	public void setCountry(String country) {
		this.country = country;
	}

	/**
	 * @return the lat
	 */
	public double getLat() {
		return lat;
	}

	/**
	 * @param lat
	 *            the lat to set
	 */
	public void setLat(double lat) {
		this.lat = lat;
	}

	/**
	 * @return the lng
	 */
	public double getLng() {
		return lng;
	}

	/**
	 * @param lng
	 *            the lng to set
	 */
	public void setLng(double lng) {
		this.lng = lng;
	}

	@Override
	public String toString() {
		// Uses the same prf[...] names as the ad server parameters. Null strings print as 'null',
		// and lat and lng are joined by one space rather than sep.
		final String sep = "  ";
		String result = "prf[region]: '" + this.region + '\'' + sep + "prf[current_place]: '" + this.current_place
				+ '\'' + sep + "prf[tt]: '" + this.tt + '\'' + sep + "prf[province]: '" + this.province + '\'' + sep
				+ "prf[continent]: '" + this.continent + '\'' + sep + "prf[sym]: '" + this.sym + '\'' + sep
				+ "prf[measured_place]: '" + this.measured_place + '\'' + sep + "prf[country]: '" + this.country + '\''
				+ " prf[lat]: '" + this.lat + '\'' + " prf[lng]: '" + this.lng + '\'';
				
		return result;
	}
}
