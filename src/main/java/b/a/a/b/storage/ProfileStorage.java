package b.a.a.b.storage;

import app.profile.Profile;
import app.profile.SecureRecord;

public interface ProfileStorage {
	
	/**
	 * Indica se o banco de dados foi atualizado (onUpgrade).
	 */
	public boolean isUpgraded();
	
	/**
	 * Limpa a sinalizacao de banco atualizado.
	 */
	public void clearUpgradeFlag();
	
	/**
	 * Save the profile in the storage with a specific name.
	 * 
	 * @param profile
	 * @param name
	 * @param key
	 * @return			True if the profile was saved successfully, false otherwise.
	 */
	public boolean save(Profile profile, String name, byte [] key);
	
	/**
	 * Save the profile in the storage under its own name.
	 * 
	 * @param profile	Profile to save.
	 * @param key		Encryption key.
	 * @return			Id of the record and whether it was saved.
	 */
	public SaveResult saveProfile(Profile profile,byte [] key);
	
	/**
	 * Delete the profile from the storage.
	 * 
	 * @return			True if the profile was deleted, false otherwise.
	 */
	public boolean deleteProfile(Profile profile);	
	
	/**
	 * Load the stored record of the profile.
	 * 
	 * @return			Id of the record and the decrypted record, or null if unavailable.
	 */
	
	public LoadResult loadProfile(Profile profile, byte [] key);

	/**
	 * @return a list of profile names.
	 */
	public String[] listNames();
	
	/**
	 * Classe apoio para indicar se um token foi salvo com sucesso
	 *
	 */
	static class SaveResult {
		
		public SaveResult(Long profileId, boolean saved)
		{
			this.profileId = profileId;
			this.saved = saved;
		}
		
		public Long getProfileId() {
			return profileId;
		}
		
		public boolean isSaved() {
			return saved;
		}
		
		protected Long profileId;		
		protected boolean saved;
		
	}

	static class LoadResult {
		
		public LoadResult(Long profileId, SecureRecord token)
		{	
			this.profileId = profileId;
			this.token = token;
		}
		
		public SecureRecord getToken() {
			return token;
		}
		
		public Long getProfileId() {
			return profileId;
		}
		
		protected Long profileId;
		
		protected SecureRecord token;		
		
	}
	
	
	
}
