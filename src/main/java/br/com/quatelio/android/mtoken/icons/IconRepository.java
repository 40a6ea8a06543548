package br.com.quatelio.android.mtoken.icons;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import app.profile.Profile;

import br.com.quatelio.android.mtoken.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Profiles can have a specific icon which is associated with them.
 * 
 * Repository provides access to the icons, and finds and persists which icon is associated to which profile.
 */
public class IconRepository {

	/**
	 * DEFAULT_ICON is a separate object from entry 0 of ALL_ICONS and is loaded on its own.
	 */
	private static final IconOption DEFAULT_ICON;
	private static final SparseArray<IconOption> ALL_ICONS;
	private static boolean loaded = false;

	private IconDbHelper dbHelper;

	static {
		DEFAULT_ICON = new IconOption(0, "Padrao", R.drawable.ic_chave);
		// Keys must stay exactly 0..size-1, because ensureLoaded and getAllIcons read entries with
		// get(i) by index.
		ALL_ICONS = buildIconMap();
	}

	private IconRepository(Context ctx) {
		dbHelper = new IconDbHelper(ctx);
	}

	/**
	 * Builds an icon map, which is used for querying icons.
	 * 
	 * @return map based on primitive int (i.e. icon id) key
	 */
	private static SparseArray<IconOption> buildIconMap() {
		SparseArray<IconOption> map = new SparseArray<IconOption>();
		map.put(0, new IconOption(0, "Padrão", R.drawable.ic_chave));
		map.put(1, new IconOption(1, "Banco Exemplo", R.drawable.ic_chave_bradesco));
		map.put(2, new IconOption(2, "Banco Exemplo Premium", R.drawable.ic_chave_bradesco_prime));
		return map;
	}

	private static void ensureLoaded(Context ctx) {
		for (int i = 0; i < ALL_ICONS.size(); i++) {
			ALL_ICONS.get(i).loadIcon(ctx);
		}
		// Static for the whole process. Drawables are loaded once, with the first caller's
		// context.
		loaded = true;
	}

	public static void deleteForProfile(Profile profile, Context ctx) {
		IconRepository repository = new IconRepository(ctx);
		repository.deleteIcon(profile);
	}

	private boolean deleteIcon(Profile profile) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Rows are keyed by profile name.
		int deleted = db.delete(IconDbHelper.TABLE_ICONES, IconDbHelper.COLUMN_PERFIL_ID + "=?",
			new String[] { profile.getName() });
		db.close();
		// Returns false when the profile had no stored icon.
		return deleted >= 1;
	}

	/**
	 * Gets associated icon for a profile.
	 * 
	 * If none is associated, the default icon is returned.
	 * 
	 * @param profile profile for which to find associated icon
	 * @param ctx calling context
	 * @return associated icon
	 */
	public static IconOption getIconForProfile(Profile profile, Context ctx) {
		IconRepository repository = new IconRepository(ctx);
		int iconId = repository.findIconId(profile);
		// A missing row gives -1, and an unknown id gives null. Both fall back to DEFAULT_ICON.
		IconOption icon = ALL_ICONS.get(iconId);
		if (null == icon) {
			icon = DEFAULT_ICON;
		}
		icon.loadIcon(ctx);
		return icon;
	}

	private int findIconId(Profile profile) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(IconDbHelper.TABLE_ICONES, new String[] { IconDbHelper.COLUMN_ICONE_ID }, IconDbHelper.COLUMN_PERFIL_ID
			+ "=?", new String[] { profile.getName() }, null, null, null);
		// -1 means "no row", and saveIconId relies on that value. If there are several rows, the
		// last one read wins.
		int id = -1;
		while (cursor.moveToNext()) id = cursor.getInt(0);
		cursor.close();
		db.close();
		return id;
	}

	/**
	 * Gets all available icons.
	 * 
	 * @param ctx calling context
	 * @return list of all icons
	 */
	public static List<IconOption> getAllIcons(Context ctx) {
		if (!loaded) ensureLoaded(ctx);
		// Returns a new list on each call, in key order.
		List<IconOption> icons = new ArrayList<IconOption>();
		for (int i = 0; i < ALL_ICONS.size(); i++) {
			icons.add(ALL_ICONS.get(i));
		}
		return icons;
	}

	/**
	 * Sets the icon for the profile.
	 * 
	 * @param profile profile which gets the icon set
	 * @param ctx calling context
	 * @param icon icon to be set
	 * @return true if icon set, false otherwise
	 */
	public static boolean setIconForProfile(Profile profile, Context ctx, IconOption icon) {
		IconRepository repository = new IconRepository(ctx);
		return repository.saveIconId(profile, icon.getId());
	}

	private boolean saveIconId(Profile profile, int iconId) {
		ContentValues params = new ContentValues();
		params.put(IconDbHelper.COLUMN_PERFIL_ID, profile.getName());
		params.put(IconDbHelper.COLUMN_ICONE_ID, iconId);

		// Runs before the writable handle is opened. findIconId opens and closes its own
		// connection.
		int existingIconId = findIconId(profile);
		boolean update = existingIconId >= 0;
		boolean insert = !update;
		boolean result = false;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			if (insert) {
				long id = db.insert(IconDbHelper.TABLE_ICONES, null, params);
				result = id >= 0;
			} else {
				int updated = db.update(IconDbHelper.TABLE_ICONES, params, IconDbHelper.COLUMN_PERFIL_ID + "=?",
					new String[] { profile.getName() });
				// True only when exactly one row matched. The transaction commits whatever the
				// result.
				result = updated == 1;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
		return result;
	}

	static class IconDbHelper extends SQLiteOpenHelper {

		static final String TABLE_ICONES = "icones";
		static final String COLUMN_PERFIL_ID = "perfil_id";
		static final String COLUMN_ICONE_ID = "icone_id";

		IconDbHelper(Context ctx) {
			// Version 1. onUpgrade does nothing, so a version change would keep the existing
			// table.
			super(ctx, "extras.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Creates the table with an autoincrement _id plus the profile and icon columns, both
			// not null.
			db.beginTransaction();
			try {
				StringBuilder icones = new StringBuilder();
				icones.append("create table ").append(TABLE_ICONES).append("( ");
				icones.append("_id integer primary key autoincrement, ");
				icones.append(COLUMN_PERFIL_ID).append(" integer not null, ");
				icones.append(COLUMN_ICONE_ID).append(" integer not null");
				icones.append(");");
				db.execSQL(icones.toString());
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// nothing to do
		}

	}

}
