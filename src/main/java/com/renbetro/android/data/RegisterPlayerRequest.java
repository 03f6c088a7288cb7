/*
 * Holds the fields of a player registration form, each marked with Gson's @Expose, together with a
 * per-field validation status object that has no @Expose. The nested Validation starts every
 * status at Unknown, callers set each one as they check a field, and isValid reports true only
 * when all thirteen statuses are Valid. getValidation creates that status object on first use, and
 * clearValidation drops it so the next call starts again from all Unknown. The phone calling code
 * is an int and starts at -1 until it is set.
 */
package com.renbetro.android.data;

import com.renbetro.android.util.Enums.Status;
import com.google.gson.annotations.Expose;

public class RegisterPlayerRequest {

	/**
	 * Tracks one Status per form field; gender and avatar have no status here, so they never
	 * affect isValid.
	 */
	public static class Validation {

		private Status mUsernameValidation;

		private Status mEmailValidation;

		private Status mPasswordValidation;

		private Status mPasswordConfirmationValidation;

		private Status mBirthdayValidation;

		private Status mFirstNameValidation;

		private Status mLastNameValidation;

		private Status mStreetValidation;

		private Status mZipCodeValidation;

		private Status mCityValidation;

		private Status mCountryValidation;

		private Status mPhoneCountryCodeValidation;

		private Status mPhoneValidation;

		/**
		 * Private, so only the outer class can create one, through getValidation.
		 */
		private Validation() {
			mUsernameValidation = Status.Unknown;
			mEmailValidation = Status.Unknown;
			mPasswordValidation = Status.Unknown;
			mPasswordConfirmationValidation = Status.Unknown;

			mBirthdayValidation = Status.Unknown;
			mFirstNameValidation = Status.Unknown;
			mLastNameValidation = Status.Unknown;
			mStreetValidation = Status.Unknown;
			mZipCodeValidation = Status.Unknown;
			mCityValidation = Status.Unknown;
			mCountryValidation = Status.Unknown;

			mPhoneCountryCodeValidation = Status.Unknown;
			mPhoneValidation = Status.Unknown;
		}

		public Status getUsernameValidation() {
			return mUsernameValidation;
		}

		public void setUsernameValidation(Status usernameValidation) {
			mUsernameValidation = usernameValidation;
		}

		public Status getEmailValidation() {
			return mEmailValidation;
		}

		public void setEmailValidation(Status emailValidation) {
			mEmailValidation = emailValidation;
		}

		public Status getPasswordValidation() {
			return mPasswordValidation;
		}

		public void setPasswordValidation(Status passwordValidation) {
			mPasswordValidation = passwordValidation;
		}

		public Status getPasswordConfirmationValidation() {
			return mPasswordConfirmationValidation;
		}

		public void setPasswordConfirmationValidation(Status passwordConfirmationValidation) {
			mPasswordConfirmationValidation = passwordConfirmationValidation;
		}

		public Status getBirthdayValidation() {
			return mBirthdayValidation;
		}

		public void setBirthdayValidation(Status birthdayValidation) {
			mBirthdayValidation = birthdayValidation;
		}

		public Status getFirstNameValidation() {
			return mFirstNameValidation;
		}

		public void setFirstNameValidation(Status firstNameValidation) {
			mFirstNameValidation = firstNameValidation;
		}

		public Status getLastNameValidation() {
			return mLastNameValidation;
		}

		public void setLastNameValidation(Status lastNameValidation) {
			mLastNameValidation = lastNameValidation;
		}

		public Status getStreetValidation() {
			return mStreetValidation;
		}

		public void setStreetValidation(Status streetValidation) {
			mStreetValidation = streetValidation;
		}

		public Status getZipCodeValidation() {
			return mZipCodeValidation;
		}

		public void setZipCodeValidation(Status zipCodeValidation) {
			mZipCodeValidation = zipCodeValidation;
		}

		public Status getCityValidation() {
			return mCityValidation;
		}

		public void setCityValidation(Status cityValidation) {
			mCityValidation = cityValidation;
		}

		public Status getCountryValidation() {
			return mCountryValidation;
		}

		public void setCountryValidation(Status countryValidation) {
			mCountryValidation = countryValidation;
		}

		public void setPhoneCountryCodeValidation(Status phoneCountryCodeValidation) {
			mPhoneCountryCodeValidation = phoneCountryCodeValidation;
		}

		public Status getPhoneCountryCodeValidation() {
			return mPhoneCountryCodeValidation;
		}

		public void setPhoneValidation(Status phoneValidation) {
			mPhoneValidation = phoneValidation;
		}

		public Status getPhoneValidation() {
			return mPhoneValidation;
		}

		/**
		 * The else-if chain stops at the first status that is not Valid. Unknown counts as not
		 * valid, so a fresh object returns false. For example, twelve Valid statuses with phone
		 * still Unknown set valid to Invalid at the last branch, and the method returns false.
		 */
		public boolean isValid() {
			Status valid = Status.Valid;
			if (mUsernameValidation != Status.Valid) {
				valid = Status.Invalid;
			}
			else if (mEmailValidation != Status.Valid) {
				valid = Status.Invalid;
			}
			else if (mPasswordValidation != Status.Valid) {
				valid = Status.Invalid;
			}
			else if (mPasswordConfirmationValidation != Status.Valid) {
				valid = Status.Invalid;
			}
			else if (mFirstNameValidation != Status.Valid) {
				valid = Status.Invalid;
			}
			else if (mLastNameValidation != Status.Valid) {
				valid = Status.Invalid;
			}
			else if (mBirthdayValidation != Status.Valid) {
				valid = Status.Invalid;
			}
			else if (mStreetValidation != Status.Valid) {
				valid = Status.Invalid;
			}
			else if (mZipCodeValidation != Status.Valid) {
				valid = Status.Invalid;
			}
			else if (mCityValidation != Status.Valid) {
				valid = Status.Invalid;
			}
			else if (mCountryValidation != Status.Valid) {
				valid = Status.Invalid;
			}
			else if (mPhoneCountryCodeValidation != Status.Valid) {
				valid = Status.Invalid;
			}
			else if (mPhoneValidation != Status.Valid) {
				valid = Status.Invalid;
			}
			// True only when no branch fired, meaning every checked status was exactly Valid.
			return !(valid == Status.Invalid);
		}
	}

	@Expose
	private String username;

	@Expose
	private String email;

	@Expose
	private String password;

	@Expose
	private String passwordConfirmation;

	@Expose
	private String birthdate;

	@Expose
	private String firstName;
	@Expose
	private String lastName;
	@Expose
	private String street;
	@Expose
	private String zip;
	@Expose
	private String city;
	@Expose
	private String countryCode;
	@Expose
	private String gender;
	@Expose
	private String avatar;
	@Expose
	private int countryCallingCode;
	@Expose
	private String phone;
	private Validation mValidation;
	public RegisterPlayerRequest() {
		super();
		// Stays -1 until setPhoneCountryCode is called; because the field is exposed, -1 is
		// serialized if nothing is set.
		countryCallingCode = -1;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String usernameNew) {
		username = usernameNew;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String emailNew) {
		email = emailNew;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String passwordNew) {
		password = passwordNew;
	}

	public String getPasswordConfirmation() {
		return passwordConfirmation;
	}

	public void setPasswordConfirmation(String passwordConfirmationNew) {
		passwordConfirmation = passwordConfirmationNew;
	}

	/**
	 * Reads and writes the birthdate field; the accessor name and the field name differ.
	 */
	public String getBirthDay() {
		return birthdate;
	}

	public void setBirthDay(String birthDayNew) {
		birthdate = birthDayNew;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstNameNew) {
		firstName = firstNameNew;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastNameNew) {
		lastName = lastNameNew;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String streetNew) {
		street = streetNew;
	}

	/**
	 * The accessor says zip code, but the JSON field is zip.
	 */
	public String getZipCode() {
		return zip;
	}

	public void setZipCode(String zipCode) {
		zip = zipCode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String cityNew) {
		city = cityNew;
	}

	/**
	 * The accessor says country id, but it reads and writes the countryCode field.
	 */
	public String getCountryId() {
		return countryCode;
	}

	public void setCountryId(String countryId) {
		countryCode = countryId;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String genderNew) {
		gender = genderNew;
	}

	public void setAvatar(String avatarNew) {
		avatar = avatarNew;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setPhoneCountryCode(int phoneCountryCode) {
		countryCallingCode = phoneCountryCode;
	}

	public int getPhoneCountryCode() {
		return countryCallingCode;
	}

	public void setPhone(String phoneNew) {
		phone = phoneNew;
	}

	public String getPhone() {
		return phone;
	}

	/**
	 * Creates the status object lazily and then keeps returning the same instance, so statuses set
	 * through one call are visible through later calls.
	 */
	public Validation getValidation() {
		if (mValidation == null) {
			mValidation = new Validation();
		}
		return mValidation;
	}

	/**
	 * The next getValidation call builds a new object with every status back at Unknown.
	 */
	public void clearValidation() {
		mValidation = null;
	}
}
