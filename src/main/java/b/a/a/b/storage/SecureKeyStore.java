package b.a.a.b.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.bouncycastle.util.encoders.Base64;
import app.crypto.RandomUtil;
import app.crypto.SealedBox;
import app.errors.hints.ErrorHints;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Gerencia as chaves de protecao (SKEY e SKEY2) persistidas em preferences.
 *
 */
public class SecureKeyStore {

	/**
	 * Grava as chaves (SKEY e SKEY2) em preferences junto com o nivel de decodificacao.
	 * Com nivel 0 grava somente o id do device; nos demais niveis grava as duas chaves
	 * encriptadas.
	 * 
	 * @param decodeLevel nivel de decodificacao
	 * @param context
	 * @return false se nenhuma chave pode ser gerada
	 */
	private static boolean storeKeys(int decodeLevel, Context context){
		String key = null;
		String key2 = null;
	
		if(decodeLevel != 0) {
			key = encryptWithDeviceId(primaryKey, context);
			key2 = encryptWithFixedKey(secondaryKey);
		} 
		else
		{			
			key = getDeviceId(context);
		} 
		
		if((key == null) && (key2 == null)) 
		{
			return false;
		}
				
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("SKEY", key);
		editor.putString("SKEY2", key2);
	    editor.putInt(versionKey, decodeLevel);

	    editor.commit();	
		
		return true;		
	}
	
	/**
	 * Private key for this secure key store.
	 */
	private static String primaryKey = null;
	
	/**
	 * Auxiliar key for this secure key store.
	 */
	private static String secondaryKey = null;

	private static boolean hasNonZeroByte(byte array [])
	{
		boolean encoded = false;
		
		for(byte value : array)
		{
			if(value != 0)
			{
				encoded = true;
				break;
			}
		}
		
		return encoded;
	}
	
	
	public static String encryptWithDeviceId(String toEncrypt, Context ctx)
	{
		byte [] key = new byte[16];
		
		byte [] additionalData = RandomUtil.randomBytes(96);
		
		byte [] nonce = RandomUtil.randomBytes(16);
		
		String encriptado = null;
		
		try {
		
			byte [] buffer = new byte [SealedBox.getSealedLength(toEncrypt.getBytes("UTF-8"))];
		
			System.arraycopy(SecureKeyStore.sha1(SecureKeyStore.getDeviceId(ctx)),0,key,0,16);
				
			SealedBox.encrypt(toEncrypt.getBytes("UTF-8"), buffer, key, additionalData, nonce);
		
			if(hasNonZeroByte(buffer))
			{	
				byte [] b64 = Base64.encode(buffer);
		
				encriptado = new String(b64);
			}
			
		} catch (UnsupportedEncodingException e) 
		{
			// error converting to UTF8
			e.printStackTrace();
		}
		
		return encriptado;
	}
	
	
	
	/**
	 * Encripta o valor com a chave fixa.
	 * 
	 * @param toEncrypt valor a ser encriptado
	 * @return valor encriptado codificado, ou null em caso de falha
	 */
	public static String encryptWithFixedKey(String toEncrypt)
	{
		byte [] key = new byte[16];
		
		byte [] additionalData = RandomUtil.randomBytes(96);
		
		byte [] nonce = RandomUtil.randomBytes(16);
		
		String encriptado = null;
		
		try {
		
			byte [] buffer = new byte [SealedBox.getSealedLength(toEncrypt.getBytes("UTF-8"))];
		
			System.arraycopy(SecureKeyStore.sha1(SecureKeyStore.getFixedKey()),0,key,0,16);
					
			SealedBox.encrypt(toEncrypt.getBytes("UTF-8"), buffer, key, additionalData, nonce);
		
			if(hasNonZeroByte(buffer))
			{	
				byte [] b64 = Base64.encode(buffer);
		
				encriptado = new String(b64);
			}
			
		} catch (UnsupportedEncodingException e) 
		{
			// error converting to UTF8
			e.printStackTrace();
		}
		
		return encriptado;
	}
	
	
	public static String decryptWithDeviceId(String toDecrypt, Context ctx)
	{
		byte [] key = new byte[16];
				
		System.arraycopy(sha1(getDeviceId(ctx)),0,key,0,16);
			
		byte [] plain = new byte [SealedBox.getPayloadLength(Base64.decode(toDecrypt))];
					
		if(!SealedBox.decrypt(Base64.decode(toDecrypt), plain, key))
		{
			return null;
		} else
		{
			return new String (plain);
		}
	}

	public static String decryptWithFixedKey(String toDecrypt)
	{
		byte [] key = new byte[16];
				
		System.arraycopy(sha1(getFixedKey()),0,key,0,16);
			
		byte [] plain = new byte [SealedBox.getPayloadLength(Base64.decode(toDecrypt))];
					
		if(!SealedBox.decrypt(Base64.decode(toDecrypt), plain, key))
		{
			return null;
		} else
		{
			return new String (plain);
		}
	}

	public static byte [] loadLegacy(ProfileStorage storage, ErrorHints errorHints)
	{
		preferences.getInt(versionKey, 0);

		// sempre falha com NullPointerException
		throw null;
	}

	public static byte [] getKeyBytes(Context context, int keyAlg)
	{
		boolean keyRegenerated = false;

		if(keyAlg == 0) {
			return sha1(getDeviceId(context));
		
		} else {
			String key1	= preferences.getString("SKEY", null);			
			String key2	= preferences.getString("SKEY2", null);

			if (keyAlg != 1) {

				if (key1 != null) {

					primaryKey = decryptWithDeviceId(key1, context);

					if (primaryKey == null) {
						// error! a chave nao pode ser decriptada
						// regrave outra
						primaryKey = UUID.randomUUID().toString();
						keyRegenerated = true;

						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("DECRIPT_SKEY_ERROR", true);
						editor.commit();
					}

				} else {
					// Eh a primeira vez que a chave eh utilizada
					primaryKey = UUID.randomUUID().toString();
					keyRegenerated = true;
				}

				if ((key2 == null) ||  (key2 != null && (secondaryKey = decryptWithFixedKey(key2)) == null)) {						
						secondaryKey = UUID.randomUUID().toString();
						keyRegenerated = true;
				} 
														
				if (keyRegenerated) {
					SecureKeyStore.storeKeys(keyAlg, context);
				}

				byte[] keyBytes = sha1(primaryKey + secondaryKey);
				
				primaryKey = null;
				secondaryKey = null;
				return keyBytes;

			} else {

				if (key1 != null) {

					primaryKey = decryptWithDeviceId(key1, context);

					if (primaryKey == null) {
						// error! a chave nao pode ser decriptada
						// regrave outra
						primaryKey = UUID.randomUUID().toString();

						keyRegenerated = true;

						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("DECRIPT_SKEY_ERROR", true);
						editor.commit();
					}

				} else {
					// Eh a primeira vez que a chave eh utilizada
					primaryKey = UUID.randomUUID().toString();
					keyRegenerated = true;
				}

				if (key2 != null && (secondaryKey = decryptWithFixedKey(key2)) != null) {					
				} else {
					secondaryKey = UUID.randomUUID().toString();
					keyRegenerated = true;
				}
																
				if (keyRegenerated) {
					SecureKeyStore.storeKeys(keyAlg, context);
				}

				byte [] keyBytes = sha1(primaryKey + secondaryKey);								
				primaryKey = null;
				secondaryKey = null;			
				return keyBytes;
			}
		}
	}
	
	/**
	 * Utility method to compute the SHA-1 hash of a string.
	 * 
	 * @param data String data to hash.
	 * @return 20-byte (160-bit) hash.
	 */
	public static byte [] sha1(String data)
	{
		try
		{
			return MessageDigest.getInstance("SHA-1").digest(data.getBytes());
		} catch(NoSuchAlgorithmException e)
		{
			// Default Java VM must support SHA-1 algorithm.
			return null;
		}
	}

	/**
	 * Chave fixa usada para encriptar a SKEY2.
	 * 
	 * @return chave fixa.
	 */
	public static String getFixedKey()
	{
		return "FIXED_KEY_PLACEHOLDER";
	}

	/**
	 * Retorna o ANDROID_ID do device, ou a chave fixa caso ele nao esteja disponivel.
	 *   
	 * @param cnt
	 * @return id do device
	 */

	public static String getDeviceId(Context cnt) {
		String androidId = Settings.Secure.getString(cnt.getContentResolver(),Settings.Secure.ANDROID_ID);
		
		if(androidId == null)
		{
			return "FIXED_KEY_PLACEHOLDER";
		}
		else
		{
			return androidId;
		}
	}
	
	/**
	 * Current preferences.
	 */
	public static SharedPreferences preferences = null;
	
	/**
	 * Key for persisting the key version.
	 */
	static String versionKey = "VERSAOPERSIST";
}
