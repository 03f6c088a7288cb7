/*
 * Holds the app's fixed value sets. Most enums pair each constant with the string that appears in
 * server data. Each of those enums has a static get that scans values() in declaration order and
 * returns the first match, or null when nothing matches. Status has no string form. TrackerName
 * only names constants.
 */
package com.renbetro.android.util;

import com.renbetro.android.R;

public class Enums {

	/**
	 * Enum to represent a validation status, e.g. of a username.
	 */
	public enum Status {
		/**
		 * The default before any check has answered, kept apart from Valid and Invalid.
		 */
		Unknown,
		Valid,
		Invalid
	}
	
	/**
	 * Simple enum to represent a game tag
	 */
	public enum GameTag {
		
		Slots("slots"),
		New("new"),
		TableGames("table-games"),
		Blackjack("blackjack"),
		Roulette("roulette");
		
		/**
		 * The wire string, which differs from the constant name in case and, for TableGames, in
		 * spelling.
		 */
		private final String mTag;
		
		private GameTag(String tag) {
			mTag = tag;
		}
		
		public String getTag() {
			return mTag;
		}
		
		/**
		 * Linear scan with a case-sensitive match, e.g. "slots" gives Slots but "Slots" gives
		 * null.
		 */
		public static GameTag get(String tag) {
			for (GameTag entry : GameTag.values()) {
				// equals is called on the constant's tag, so a null argument simply fails to match
				// and yields null rather than throwing.
				if (entry.getTag().equals(tag)) return entry;
			}
			return null;
		}
	}

	/**
	 * Enum to represent the gender options
	 */
	public enum Gender {
		Male("Male"),
		Female("Female");

		private final String mName;

		private Gender(String name) {
			mName = name;
		}

		public String getName() {
			return mName;
		}

		/**
		 * Case-sensitive, so "male" returns null; only "Male" and "Female" match.
		 */
		public static Gender get(String name) {
			for (Gender entry : Gender.values()) {
				if (entry.getName().equals(name)) return entry;
			}
			return null;
		}
	}

	/**
	 * Enum to represent the eyetivity read status values
	 */
	public enum EyetivityStatus {

		Read("read"),
		Unread("unread");

		private final String mStatus;

		private EyetivityStatus(String status) {
			mStatus = status;
		}

		public String getStatus() {
			return mStatus;
		}

		/**
		 * A read status the server sends outside "read" and "unread" comes back as null, so
		 * callers must handle that.
		 */
		public static EyetivityStatus get(String status) {
			for (EyetivityStatus entry : EyetivityStatus.values()) {
				if (entry.getStatus().equals(status)) return entry;
			}
			return null;
		}
	}

	/**
	 * Enum to represent eyetivity types
	 */
	public enum EyetivityType {

		BossAvailable("bossAvailable"),
		BossDefeated("bossDefeated"),
		/**
		 * The constant name differs from its wire string; lookups must use
		 * "bossNoLongerAvailable".
		 */
		BossNotAvailable("bossNoLongerAvailable"),
		TreasureDelivery("treasureDelivery");

		private final String mType;

		private EyetivityType(String type) {
			mType = type;
		}

		public String getType() {
			return mType;
		}

		public static EyetivityType get(String type) {
			for (EyetivityType entry : EyetivityType.values()) {
				if (entry.getType().equals(type)) return entry;
			}
			return null;
		}
	}

	/**
	 * Enum to represent the existing avatar images
	 */
	public enum AvatarImage {
		/**
		 * Each avatar pairs a display name with two drawable ids, one close-up and one full image.
		 */
		dwarf("Dwarf", R.drawable.dwarf_closeup, R.drawable.dwarf_full), gandalf("Gandalf", R.drawable.gandalf_closeup, R.drawable.gandalf_full), indy("Indy", R.drawable.indy_closeup, R.drawable.indy_full),
		khaleesi("Khaleesi", R.drawable.khaleesi_closeup, R.drawable.khaleesi_full), knight("Knight", R.drawable.knight_closeup, R.drawable.knight_full), lara("Lara", R.drawable.lara_closeup, R.drawable.lara_full),
		robin("Robin", R.drawable.robin_closeup, R.drawable.robin_full), witch("Witch", R.drawable.witch_closeup, R.drawable.witch_full), yoda("Yoda", R.drawable.yoda_closeup, R.drawable.yoda_full),
		zelda("Zelda", R.drawable.zelda_closeup, R.drawable.zelda_full);

		private final String mName;
		private final int mCloseupImageId;
		private final int mFullImageId;

		AvatarImage(String name, int closeUpId, int fullId) {
			mName = name;
			mCloseupImageId = closeUpId;
			mFullImageId = fullId;
		}

		public String getName() {
			return mName;
		}

		public int getCloseupImageId() {
			return mCloseupImageId;
		}

		public int getFullImageId() {
			return mFullImageId;
		}

		/**
		 * Unlike the other lookups this ignores case, so "DWARF" and "dwarf" both give dwarf; null
		 * still returns null.
		 */
		public static AvatarImage get(String name) {
			for (AvatarImage entry : AvatarImage.values()) {
				if (entry.mName.equalsIgnoreCase(name)) return entry;
			}
			return null;
		}
	}

    // Names of the analytics trackers
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }
}
