/*
 * Holds a list of countries and finds one by alpha-2 id, by name, or by calling code with a
 * leading "+", returning the first match in list order, or null. getCountries hands back a fresh
 * shallow copy, so adding to or removing from the returned list leaves the held list unchanged.
 * Every lookup returns null when no list has been set.
 */
package com.renbetro.android.data;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class SupportedCountries {

	private static final String TAG = SupportedCountries.class.getName();

	@Expose
	private List<Country> mCountries;

	public void setCountries(List<Country> countries) {
		mCountries = countries;
	}

	public List<Country> getCountries() {
		List<Country> list = new ArrayList<Country>();
		if (mCountries != null) {
			list.addAll(mCountries);
		}
		return list;
	}

	public Country getCountryById(String id) {
		if (mCountries != null) {
			for (Country country : mCountries) {
				if (country.getAlpha2().equals(id)) {
					return country;
				}
			}
		}
		return null;
	}

	public Country getCountryByName(String name) {
		if (mCountries != null) {
			for (Country country : mCountries) {
				if (country.getName().equals(name)) {
					return country;
				}
			}
		}
		return null;
	}

	public Country getCountryByCode(String countryCode) {
		if (mCountries != null) {
			for (Country country : mCountries) {
				// Both the "+" prefix and the argument must match. For example, code 46 becomes
				// "+46", so "+46" finds the country but "46" does not.
				String code = "+" + country.getCountryCode();
				if (code.equals(countryCode)) {
					return country;
				}
			}
		}
		return null;
	}

}
