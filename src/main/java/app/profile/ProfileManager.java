/*
 * Keeps the profiles and the one currently unlocked, as a process-wide singleton built by create.
 * Construction may first migrate old stored profiles, then loads an EntryRegistry with the given
 * or legacy key, and later changes are persisted through that registry. A profile's secondary-key
 * Session holds a key block sealed under a 16-byte hash of its PIN: verifyPin opens it and makes
 * the profile current, changePassword reseals it, and clearCurrent drops it. Activation goes
 * through the shared session state in three calls, requestActivation, confirmActivation and
 * commitActivation.
 */
package app.profile;

import app.crypto.Authenticator;
import app.crypto.ByteUtils;
import app.crypto.EntryRegistry;
import app.crypto.IdLabel;
import app.crypto.Packer;
import app.crypto.SealedBox;
import app.crypto.SecretDecoder;
import app.crypto.Session;
import app.crypto.Sha1Digest;
import app.crypto.StoreV2;
import app.crypto.Token;
import app.errors.ErrorCode;
import app.errors.codes.ErrorCodes;
import app.errors.details.ErrorDetails;
import app.errors.hints.ErrorHints;
import app.flags.time.TimeSlots;
import app.net.Initializer;
import b.a.a.b.storage.ProfileStorage;
import b.a.a.b.storage.SecureKeyStore;

import java.io.IOException;
import java.security.SecureRandom;

public class ProfileManager {
    /**
     * Set by the first create call and returned by every later one.
     */
    private static ProfileManager instance;
    private AccessFlags policy;
    private ProfileStorage storage;
    private ErrorHints errorHints;
    private EntryRegistry registry;
    private Profile currentProfile;
    private Initializer initializer;
    private app.session.Session sessionState;
    public static short okStatus = ErrorCode.STORAGE_OK.getCode();
    private ProfileManager(Initializer initializer, app.session.Session sessionState, ProfileStorage storage,
                          AccessFlags policy, byte[] key, ErrorHints errorHints,
                          ErrorDetails errorDetails, ErrorCodes errorCodes) {

        this.sessionState = sessionState;
        this.initializer = initializer;
        this.storage = storage;
        // A null policy falls back to AccessFlags.DEFAULT, which requires a PIN.
        this.policy = (policy == null)? AccessFlags.DEFAULT : policy;

        // Migration runs before the registry exists, using the caller's key exactly as passed
        // (possibly null), and clears the storage upgrade flag when done.
        if (storage.isUpgraded())
            loadProfiles(storage, key);
        boolean useLegacyKey = false;
        // Without a supplied key, the legacy store provides one and the preference check below
        // then applies.
        if (key == null) {
            key = fetchKey();
            useLegacyKey = true;
        }
        this.registry = new EntryRegistry(storage, key);
        this.registry.loadAll();
        // A key loaded from the legacy store requires the CADASTRO_SKEY flag to be set
        if (useLegacyKey) {
        	// When the legacy key was used and the CADASTRO_SKEY preference is missing or false,
        	// construction throws after the registry has already loaded.
        	boolean isRegistered = SecureKeyStore.preferences.getBoolean("CADASTRO_SKEY", false);
            if (!isRegistered)
                throw new NullPointerException();
        }
    }

    private byte[] fetchKey() {
        return SecureKeyStore.loadLegacy(storage, errorHints);
    }

    /**
     * Opens the session's sealed key with a PIN hash into a 32-byte block; the block is stored on
     * the session only on success, so a wrong PIN leaves the session unchanged.
     */
    private boolean check(Session s, byte[] key) {
        boolean success = false;
        byte[] keyBlock = new byte[32];

        if (SealedBox.decrypt(s.copySealedKey(), keyBlock, key)) {
        	s.setKeyBlock(keyBlock);
            success = true;
        }

        return success;
    }

    // Derives a 16-byte key from the PIN by digesting its 4-byte encoding
    private byte[] hashPin(int input) {
    	byte[] inputBytes = new byte[4];

    	ByteUtils.putInt(inputBytes, 0, input);

        Sha1Digest sha1Digest = new Sha1Digest();
        sha1Digest.update(inputBytes, 0, 4);
        byte[] out = new byte[Sha1Digest.digestLength];
        sha1Digest.doFinal(out, 0);
        // Only the first 16 bytes of the digest are kept, so digestLength must be at least 16.
        byte[] reducedOut = new byte[16];
        System.arraycopy(out, 0, reducedOut, 0, 16);
        
        return reducedOut;
    }

    /**
     * Seals the session's current key block under the PIN hash into a 160-byte buffer, using a
     * fresh random 96-byte header and 16-byte nonce, and replaces the sealed key. The key block
     * must already be present, and the result is always true.
     */
    private boolean initKeyBlob(Session s, byte[] key) {
        byte[] header = new byte[96];
        byte[] nonce = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(header);
        random.nextBytes(nonce);

        byte[] sealedKey = new byte[160];
        SealedBox.encrypt(s.copyKeyBlock(), sealedKey, key, header, nonce);
        s.setSealedKey(sealedKey);

        return true;
    }

    // Converts stored profiles to the StoreV2 record format, dropping those without a PIN
    private void loadProfiles(ProfileStorage storage, byte[] key) {
        String[] names = storage.listNames();

        for (int i = 0; i < names.length; i++) {
            SecureRecord record;
            boolean isOK = true;
            Profile p = new Profile(names[i]);

            ProfileStorage.LoadResult result = storage.loadProfile(p, key);
            record = result.getToken();

            // A record without a PIN is deleted from storage and not migrated.
            if (!record.hasPin()) {
                storage.deleteProfile(p);
                isOK = false;
            } else {
            	p.setRecord(record);
            	p.setRowId(result.getProfileId());
            }

            if (isOK) {
                SecureRecord oldRecord = p.getRecord();
                // The StoreV2 copy is resealed under the hash of the old PIN, so the same PIN
                // keeps opening it, and is then saved over the old entry.
                SecureRecord newRecord = new StoreV2(oldRecord);
                int legacyPin = oldRecord.getState().getPin();
                initKeyBlob(newRecord.getSecondaryKey(), hashPin(legacyPin));

                p.setRecord(newRecord);
                storage.saveProfile(p, key);
            }
            
        }

        storage.clearUpgradeFlag();
    }

    /**
     * Final activation step. The envelope built by the session state becomes the account's
     * secondary key. A stored sync code is applied with its id read as a millisecond timestamp, so
     * the time elapsed since then is added to the offset. The sync code is cleared whether or not
     * it was present.
     */
    public void commitActivation() {
        Session recoveredSession;
        Profile account;
        IdLabel syncCode;

        recoveredSession = sessionState.buildEnvelope();
        account = sessionState.getAccount();
        account.getRecord().setSecondaryKey(recoveredSession);

        syncCode = account.getSyncCode();
        if (syncCode != null)
            applyResync(account, syncCode.getLabel(), System.currentTimeMillis() - syncCode.getId());

        account.setSyncCode(null);
    }

    /**
     * Under a locked policy only one profile may exist, so creating or activating another throws
     * once the registry holds one.
     */
    private void ensureNotBlocked() {
        if (policy.isLocked())
            if (registry.size() >= 1)
                throw new RuntimeException(SecretDecoder.decode(""));
    }

    /**
     * Later calls return the existing instance and ignore all their arguments.
     */
    public static ProfileManager create(Initializer initializer, app.session.Session sessionState,
                                       ProfileStorage storage, AccessFlags policy,
                                       byte[] key, ErrorDetails errorDetails,
                                       ErrorCodes errorCodes) {
        if (instance == null) {
            instance = new ProfileManager(initializer, sessionState, storage, policy, key, null,
                    errorDetails, errorCodes);
        }

        return instance;
    }

    public static ProfileManager getInstance() {
        return instance;
    }

    /**
     * True only for exactly 10 ASCII digits: "0123456789" passes, while "12345" and "01234x6789"
     * fail.
     */
    public boolean isValidNumber(String input) {
        boolean success = false;

        if (input.length() == 10) {
            success = true;
            for (int idx = 0; idx < input.length(); idx++) {
                char currentChar = input.charAt(idx);

                if (currentChar < '0' || currentChar > '9') {
                    success = false;
                    break;
                }
            }
        }

        return success;
    }

    public boolean renameProfile(Profile entry, String newName) {
        if (entry == null) throw new NullPointerException(SecretDecoder.decode(""));

        // The rename is attempted only when validateName returns 0.
        return (validateName(newName) == 0 && registry.rename(entry, newName));
    }

    public boolean resync(Profile entry, String numericInput) {
    	return applyResync(entry, numericInput, 0);
    }

    /**
     * Turns a numeric code into a time offset. The code is decrypted with the record's secondary
     * key into a time slot, and the offset is the time until that slot plus timeAdjustment. Input
     * that does not parse as an int, including 10-digit values above 2147483647, returns false,
     * and so does the value 0.
     */
    public boolean applyResync(Profile entry, String numericInput, long timeAdjustment) {
        boolean result = false;

        try {
            int secret = Integer.parseInt(numericInput);
            if (secret != 0) {
            	int slot = Packer.decrypt24(entry.getRecord().getSecondaryKey(), secret);
            	// The code holds the slot's low 24 bits (slots passed 2^24 in May 2026): take the nearest slot
            	slot += (TimeSlots.currentSlot(0) - slot + 0x800000) & 0xFF000000;
            	result = applyTimeOffset(entry, TimeSlots.millisUntilSlot(slot) + timeAdjustment);
            }
        } catch (NumberFormatException e) {}

        return result;
    }

    /**
     * Changes only the in-memory record: a non-zero offset marks the record used, and zero clears
     * that mark. Persisting is left to callers such as storeTimeOffset.
     */
    private boolean applyTimeOffset(Profile entry, long timeOffset) {
        SecureRecord record = entry.getRecord();
        record.setTimeOffset(timeOffset);
        record.setUsed(timeOffset != 0);

        return true;
    }

    /**
     * Reseals the secondary key's key block under the new PIN hash, saves the profile and makes it
     * current. A profile that already has a PIN can only be changed while it is the current,
     * verified profile, and a required-PIN policy rejects pinSet false. The key block must be
     * present in the session, as it is after a successful verifyPin.
     */
    public void changePassword(int newPin, boolean pinSet, Profile profile) {
        if (profile == null) throw new IllegalArgumentException(SecretDecoder.decode(""));
        if (policy.isPinRequired() && !pinSet) throw new RuntimeException(SecretDecoder.decode(""));

        SecureRecord secureRecord = profile.getRecord();
        boolean hadPin = secureRecord.getState().isPinSet();
        if (hadPin && profile != currentProfile) {
            throw new RuntimeException(SecretDecoder.decode(""));
        } else {
            this.initKeyBlob(profile.getRecord().getSecondaryKey(), this.hashPin(newPin));
            secureRecord.getState().setPinSet(pinSet);
            registry.add(profile);
            if (!profile.equals(currentProfile))
                setCurrentProfile(profile);
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Resets the failure counter and saves only when the counter is non-zero, which avoids a
     * registry write on every unlock.
     */
    private void setCurrentProfile(Profile p) {
        if (p.getRecord().getState().getFailures() != 0) {
            p.getRecord().getState().setFailures((byte) 0);
            registry.add(p);
        }

        currentProfile = p;
    }

    /**
     * Second activation step: the code must pass Token's format check and Authenticator
     * verification before the session state applies it, and any failure returns false.
     */
    public boolean confirmActivation(String code2) {
        boolean success = false;

        if (Token.isValid(code2)) {
            Token token = new Token(code2);
            Authenticator authenticator = new Authenticator();

            if (authenticator.verify(token)) {
                success = sessionState.applyTicket(token);
            }
        }

        return success;
    }

    public boolean storeTimeOffset(long timeOffset, Profile profile) {
        profile.getRecord().setTimeOffset(timeOffset);
        return registry.add(profile);
    }

    public Profile newProfile(String name) {
    	ensureNotBlocked();

        return (validateName(name) == 0)? new Profile(name) : null;
    }

    public boolean removeProfile(Profile profile) {
        // The current profile cannot be removed, so clear it first.
        return (!profile.equals(currentProfile))? registry.remove(profile) : false;
    }

    public Profile findProfile(String name) {
        return registry.getByName(name);
    }

    public AccessFlags getPolicy() { return policy; }

    public Profile[] listProfiles() {
        return registry.toArray();
    }

    public int getBlockCount() { return sessionState.getBlockCount(); }

    /**
     * First activation step. It loads a record for the entry from code1 and refuses it when any
     * registered profile has the same reference, so one record cannot be activated twice. Only
     * when the record is accepted does the entry receive it and the session state begin with it.
     */
    public boolean requestActivation(Profile entry, long code1) throws IOException {
    	ensureNotBlocked();

    	SecureRecord record = initializer.load(entry, code1);
    	boolean success = true;

        Profile[] profiles = registry.toArray();
        for (int n = 0;n < profiles.length;n++) {
            if (profiles[n].getRecord().getReference() == record.getReference()) {
                success = false;
                break;
            }
        }

        if (success) {
            entry.setRecord(record);
            sessionState.begin(entry);
        }

        return success;
    }

    public boolean isReady() {
        return initializer.isNetworkAvailable();
    }

    /**
     * Allowed only when the policy does not require a PIN. It passes -1 to verifyPin, which
     * succeeds without hashing for a profile whose PIN flag is off.
     */
    public OperationResult verifyPinDefault(Profile p) {
        if (policy.isPinRequired()) throw new IllegalStateException(
                SecretDecoder.decode(""));

        return verifyPin(-1, p);
    }

    /**
     * Clears any unlocked profile first. A profile without a PIN succeeds with code -1 only when
     * the policy allows it, and otherwise fails with -1 and 5 remaining. Otherwise the sealed key
     * is reloaded by row id and opened with the PIN hash: a match returns code 0, and a miss
     * returns code 1 with the attempts left, or code 2 on the fifth failure, which removes the
     * profile.
     */
    public OperationResult verifyPin(int pin, Profile profile) {
        if (profile == null) throw new NullPointerException(SecretDecoder.decode(""));
        clearCurrent();

        if (!profile.getRecord().getState().isPinSet()) {
            if (!policy.isPinRequired()) {
                setCurrentProfile(profile);

                return OperationResult.ofSuccess((short)-1);
            } else
                return OperationResult.ofFailure((short)-1, 5);
        }

        byte failures = profile.getRecord().getState().getFailures();
        Session storedSession = registry.loadSecondaryKey(profile.getRowId());
        profile.getRecord().setSecondaryKey(storedSession);

        if (this.check(profile.getRecord().getSecondaryKey(), hashPin(pin))) {
            setCurrentProfile(profile);

            return OperationResult.ofSuccess((short) 0);
        } else {
        	// Example: 3 stored failures become 4, leaving 1 attempt and saving the count; 4
        	// stored failures become 5, leaving 0, which removes the profile.
        	int remaining = 5 - ++failures;

            if (remaining > 0) {
                profile.getRecord().getState().setFailures(failures);
                registry.add(profile);

                return OperationResult.ofFailure((short) 1, remaining);
            } else {
                // Too many failed attempts: the profile is removed
                clearCurrent();
                // currentProfile is null at this point, so removeProfile's guard does not block
                // the removal.
                removeProfile(profile);

                return OperationResult.ofFailure((short) 2, 0);
            }
        }
    }

    /**
     * Drops the key block from the current profile's session and detaches that session from its
     * record before forgetting the profile; returns false when no profile was current.
     */
    public boolean clearCurrent() {
        boolean result = false;

        if (currentProfile != null) {
        	currentProfile.getRecord().getSecondaryKey().setKeyBlock(null);
        	currentProfile.getRecord().setSecondaryKey(null);
            currentProfile = null;
            result = true;
        }

        return result;
    }

    // Returns 0 if valid, -1 if null or empty, -2 if not accepted by the registry, -3 on a disallowed character
    public short validateName(String nameInput) {
        short resultValue = 0;
        boolean isValidName;

        if (nameInput != null && nameInput.length() != 0) {
            // Availability is checked before characters, so a taken name reports -2 even if it
            // also contains disallowed characters.
            if (!(isValidName = isNameAvailable(nameInput))) {
                resultValue = -2;
            } else {
                isValidName = true;
                for (int n = 0; n < nameInput.length(); ++n) {
                    char character = nameInput.charAt(n);
                    // Allowed characters are ASCII letters, digits, space and U+FFFD, so "Ana 2"
                    // passes and an available "Ana_2" gives -3.
                    if ((character < 'A' || character > 'Z') && (character < 'a' || character > 'z')
                            && (character < '0' || character > '9') && character != ' ' && character != '\ufffd') {
                        isValidName = false;

                        break;
                    }
                }

                if (!isValidName)
                    resultValue = -3;
            }
        } else {
            resultValue = -1;
        }

        return resultValue;
    }

    public boolean isNameAvailable(String nameInput) {
        return registry.isNameFree(nameInput);
    }

}
