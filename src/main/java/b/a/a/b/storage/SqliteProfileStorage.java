/*
 * Keeps profile records in one SQLite table of name and encrypted blob, sealing each record with
 * SealedBox under the first 16 bytes of the caller's key on save and unsealing it on load. The
 * constructor opens and closes a readable database once so DbHelper's onCreate or onUpgrade runs
 * at once. onUpgrade only sets databaseUpgraded, which loadProfile reads to choose LegacyStore or
 * StoreV2 parsing until clearUpgradeFlag resets it. Each public method opens its own database
 * handle and closes it before returning.
 */
package b.a.a.b.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.crypto.LegacyStore;
import app.crypto.RandomUtil;
import app.crypto.SealedBox;
import app.crypto.StoreV2;
import app.profile.Profile;
import app.profile.SecureRecord;

import java.util.ArrayList;
import java.util.List;

public class SqliteProfileStorage implements ProfileStorage{
	
	private DbHelper dbHelper = null;
	
	/**
	 * Abre o banco de perfis.
	 * @param context
	 */
	public SqliteProfileStorage(Context context)
	{
		dbHelper = new DbHelper(context);
		//force upgrade execution
		dbHelper.getReadableDatabase().close();
	}

	/**
	 * Updates the row given by profile.getRowId() when it is non-null and inserts a new row
	 * otherwise; the result carries that row id and whether the write took effect.
	 */
	private ProfileStorage.SaveResult upsertProfile(Profile profile, String name, byte [] key) {
	
		byte [] pureToken = profile.getRecord().toBytes();
		
		Long id = null; 
		
		byte [] token = new byte[SealedBox.getSealedLength(pureToken)];		
		
		byte [] safeKey = new byte[16];
		
		// Only the first 16 bytes of key are used, so key must hold at least 16; a 20-byte SHA-1
		// digest is cut to its first 16.
		System.arraycopy(key, 0, safeKey, 0, 16);
		
		SealedBox.encrypt(pureToken, token, safeKey, RandomUtil.randomBytes(96), RandomUtil.randomBytes(16));		
		
		ContentValues values = new ContentValues();	
		
		values.put("nome", name);
			
		values.put("data", token);		
		
	 	id = profile.getRowId();
	 	
		boolean existingToken = id != null;
	 	
		boolean saved = false;
		
		final SQLiteDatabase db = dbHelper.getWritableDatabase();	
	
			db.beginTransaction();

			try 
		    {			
				if(existingToken)
				{	
					// An update counts as saved only when exactly one row matches the id; a row id
					// with no row gives 0 and saved stays false.
					if(db.update("perfis", values, "_id=?", new String [] {id.toString()} ) == 1)
					{
						saved = true;
					}
					
				} else
				{
					
					// insert returns -1 on failure, which leaves saved false and reports -1 as the
					// id.
					id = db.insert("perfis", null, values);
										
					if(id >= 0)
					{
						saved = true;					
					}
				}			
							
				db.setTransactionSuccessful();
				
			} finally
			{
				db.endTransaction();
				db.close();
			}

			return new ProfileStorage.SaveResult(id, saved);
	}
	
	/**
	 * Indica que o banco foi atualizado (onUpgrade); neste caso os
	 * dados sao lidos no formato LegacyStore.
	 */
	private boolean databaseUpgraded = false;
	
	public void clearUpgradeFlag()
	{
		databaseUpgraded = false;
	}
	
	public String [] listNames()
	{		
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor cursor = db.query("perfis", new String[] { "nome" }, null, null, null, null, null); // order-by
		
		List<String> nomes = new ArrayList<String>();
		
		while (cursor.moveToNext()) {
		
			nomes.add(cursor.getString(0));
		
		}
		
		cursor.close();
		
		db.close();
		
		return nomes.toArray(new String[nomes.size()]);		
		
	}
	
	public boolean isUpgraded()
	{
		return databaseUpgraded;
	}
	
	public boolean save(Profile profile, String name, byte [] key)
	{		
		return upsertProfile(profile, name, key).saved;
	}

	@Override
	public SaveResult saveProfile(Profile profile, byte [] key) {
		
		return this.upsertProfile(profile, profile.getName(), key);
	}
	
	public LoadResult loadProfile(Profile profile, byte [] key) 
	{	
		SecureRecord result = null;
		
		Long profileId = null; 
	
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// Rows are matched by name, not row id; if several rows share a name, each is decrypted in
		// turn and the last one sets profileId.
		Cursor cursor = db.query("perfis", new String[] { "data", "_id" }, "nome=?", new String [] { profile.getName() } , null, null, null);
		
		while(cursor.moveToNext()) 
		{		
			byte [] stored = cursor.getBlob(0);

			if(stored == null)
			{
				break;
			}
			
			byte [] safeKey = new byte[16];
			
			System.arraycopy(key, 0, safeKey, 0, 16);
			
			byte [] plaintext = new byte[SealedBox.getPayloadLength(stored)];

			// When decryption fails, result keeps its previous value (null on the first row) while
			// profileId is still taken from this row.
			if(SealedBox.decrypt(stored, plaintext, safeKey))
			{
				if(databaseUpgraded) {
					result = new LegacyStore(plaintext, true);
				} else
				{
					result = new StoreV2(plaintext, true);
				}
			}
			profileId = cursor.getLong(1);
		}
		
		cursor.close();
		
		db.close();
		
		return new ProfileStorage.LoadResult(profileId, result);	
	}
	
	public boolean deleteProfile(Profile profile)
	{
		int rows = 0;
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		rows = db.delete("perfis", "nome=?", new String[]{profile.getName()});
		
		db.close();
		
		// it was successfully deleted
		return rows >= 1;	
	}
	
	class DbHelper extends SQLiteOpenHelper {
		
		public DbHelper(Context context) {
			super(context, "token.db", null, 2);
		}
		
		public void onCreate(SQLiteDatabase db) {
				
			db.beginTransaction();
			try 
		    {
				db.execSQL("create table perfis( _id integer primary key autoincrement, nome text not null, data blob not null);");
								
				db.setTransactionSuccessful();
		    } finally 
		    {
		    	db.endTransaction();
		    }	    
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Only raises the flag and leaves the table as it is, so older blobs are read through
			// LegacyStore.
			databaseUpgraded = true;
		}
	}
}
