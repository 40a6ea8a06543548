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
    private static ProfileManager instance;
    private AccessFlags policy;
    private ProfileStorage profileIndex;
    private ErrorHints profileStore;
    private EntryRegistry session;
    private Profile currentProfile;
    private Initializer recordCodec;
    private app.session.Session repository;
    public static short okStatus = ErrorCode.STORAGE_OK.getCode();
    private ProfileManager(Initializer recordCodec, app.session.Session repository, ProfileStorage profileIndex,
                          AccessFlags policy, byte[] primaryKeyArray, ErrorHints profileStore,
                          ErrorDetails profileRules, ErrorCodes profileAudit) {

        this.repository = repository;
        this.recordCodec = recordCodec;
        this.profileIndex = profileIndex;
        this.policy = (policy == null)? AccessFlags.DEFAULT : policy;

        if (profileIndex.isUpgraded())
            loadProfiles(profileIndex, primaryKeyArray);
        boolean useLegacyKey = false;
        if (primaryKeyArray == null) {
            primaryKeyArray = fetchKey();
            useLegacyKey = true;
        }
        this.session = new EntryRegistry(profileIndex, primaryKeyArray);
        this.session.loadAll();
        // A key loaded from the legacy store requires the CADASTRO_SKEY flag to be set
        if (useLegacyKey) {
        	boolean isRegistered = SecureKeyStore.preferences.getBoolean("CADASTRO_SKEY", false);
            if (!isRegistered)
                throw new NullPointerException();
        }
    }

    private byte[] fetchKey() {
        try {
            return SecureKeyStore.loadLegacy(profileIndex, profileStore);
        } catch(RuntimeException e) {
            throw e;
        }
    }

    private boolean check(Session s, byte[] expected) {
        boolean success = false;
        byte[] kb = new byte[32];

        if (SealedBox.decrypt(s.copySealedKey(), kb, expected)) {
        	s.setKeyBlock(kb);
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
        byte[] reducedOut = new byte[16];
        System.arraycopy(out, 0, reducedOut, 0, 16);
        
        return reducedOut;
    }

    private boolean initKeyBlob(Session s, byte[] salt) {
        boolean success = false;
        byte[] keyBlock = new byte[96];
        byte[] nonceBlockLoc = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(keyBlock);
        random.nextBytes(nonceBlockLoc);

        byte[] nonceBlock = new byte[160];
        SealedBox.encrypt(s.copyKeyBlock(), nonceBlock, salt, keyBlock, nonceBlockLoc);
        s.setSealedKey(nonceBlock);

        success =  true;

        return success;
    }

    // Converts stored profiles to the StoreV2 record format, dropping invalid ones
    private void loadProfiles(ProfileStorage profileIndex, byte[] keyIkm) {
        String[] names = profileIndex.listNames();

        for (int i = 0; i < names.length; i++) {
            SecureRecord record;
            boolean isOK = true;
            String nameRef = names[i];
            Profile p = new Profile(nameRef);

            ProfileStorage.LoadResult result = profileIndex.loadProfile(p, keyIkm);
            record = result.getToken();

            if (!record.hasPin()) {
                profileIndex.deleteProfile(p);
                isOK = false;
            } else {
            	p.setRecord(record);
            	p.setRowId(result.getProfileId());
            }

            if (isOK) {
                SecureRecord oldRecord = p.getRecord();
                SecureRecord newRecord = new StoreV2(oldRecord);
                int legacyCounter = oldRecord.getState().getPin();
                initKeyBlob(newRecord.getSecondaryKey(), hashPin(legacyCounter));

                p.setRecord(newRecord);
                profileIndex.saveProfile(p, keyIkm);
            }
            
        }

        profileIndex.clearUpgradeFlag();
    }

    public void restoreSession() {
        Session recoveredSession;
        Profile account;
        IdLabel storedToken;

        recoveredSession = repository.buildEnvelope();
        account = repository.getAccount();
        account.getRecord().setSecondaryKey(recoveredSession);

        storedToken = account.getSyncCode();
        if (storedToken != null)
            applyCredential(account, storedToken.getLabel(), System.currentTimeMillis() - storedToken.getId());

        account.setSyncCode(null);
    }

    private void ensureNotBlocked() {
        if (policy.isLocked())
            if (session.size() >= 1)
                throw new RuntimeException(SecretDecoder.decode(""));
    }

    public static ProfileManager create(Initializer recordCodec, app.session.Session repository,
                                       ProfileStorage profileIndex, AccessFlags policy,
                                       byte[] primaryKeyArray, ErrorDetails metrics,
                                       ErrorCodes logger) {
        if (instance == null) {
            instance = new ProfileManager(recordCodec, repository, profileIndex, policy, primaryKeyArray, null,
                    metrics, logger);
        }

        return instance;
    }

    public static ProfileManager getInstance() {
        return instance;
    }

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

    public boolean addProfile(Profile entry, String rawInput) {
        if (entry == null) throw new NullPointerException(SecretDecoder.decode(""));

        return (validateName(rawInput) == 0 && session.rename(entry, rawInput));
    }

    public boolean addCredential(Profile entry, String numericInput) {
    	return applyCredential(entry, numericInput, 0);
    }

    public boolean applyCredential(Profile entry, String numericInput, long timeAdjustment) {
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

    private boolean applyTimeOffset(Profile entry, long timeOffset) {
        SecureRecord record = entry.getRecord();
        record.setTimeOffset(timeOffset);
        record.setUsed(timeOffset != 0);

        return true;
    }

    public void changePassword(int newPin, boolean preserveRecord, Profile profile) {
        if (profile == null) throw new IllegalArgumentException(SecretDecoder.decode(""));
        if (policy.isPinRequired() && !preserveRecord) throw new RuntimeException(SecretDecoder.decode(""));

        SecureRecord secureRecord = profile.getRecord();
        boolean shouldReuseRecord = secureRecord.getState().isPinSet();
        if (shouldReuseRecord && profile != currentProfile) {
            throw new RuntimeException(SecretDecoder.decode(""));
        } else {
            this.initKeyBlob(profile.getRecord().getSecondaryKey(), this.hashPin(newPin));
            secureRecord.getState().setPinSet(preserveRecord);
            session.add(profile);
            if (!profile.equals(currentProfile))
                setCurrentProfile(profile);
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    private void setCurrentProfile(Profile p) {
        if (p.getRecord().getState().getFailures() != (byte) 0) {
            p.getRecord().getState().setFailures((byte) 0);
            session.add(p);
        }

        currentProfile = p;
    }

    public boolean addName(String name) {
        boolean success = false;

        if (Token.isValid(name)) {
            Token token = new Token(name);
            Authenticator authenticator = new Authenticator();

            if (authenticator.verify(token)) {
                success = repository.applyTicket(token);
            }
        }

        return success;
    }

    public boolean storeTimeOffset(long timeOffset, Profile profile) {
        profile.getRecord().setTimeOffset(timeOffset);
        return session.add(profile);
    }

    public Profile newProfile(String name) {
    	ensureNotBlocked();

        return (validateName(name) == 0)? new Profile(name) : null;
    }

    public boolean removeProfile(Profile profile) {
        return (!profile.equals(currentProfile))? session.remove(profile) : false;
    }

    public Profile findProfile(String name) {
        return session.getByName(name);
    }

    public AccessFlags getPolicy() { return policy; }

    public Profile[] listProfiles() {
        return session.toArray();
    }

    public int getRecordCount() { return repository.getSlotCount(); }

    public boolean addRecord(Profile entry, long counter) throws IOException {
    	ensureNotBlocked();

    	SecureRecord acquiredSecureRecord = recordCodec.load(entry, counter);
    	boolean success = true;

        Profile[] profiles = session.toArray();
        for (int n = 0;n < profiles.length;n++) {
            if (profiles[n].getRecord().getReference() == acquiredSecureRecord.getReference()) {
                success = false;
                break;
            }
        }

        if (success) {
            entry.setRecord(acquiredSecureRecord);
            repository.begin(entry);
        }

        return success;
    }

    public boolean isReady() {
        boolean result = false;

        result = recordCodec.isNetworkAvailable();

        return result;
    }

    public OperationResult verifyPinDefault(Profile p) {
        if (policy.isPinRequired()) throw new IllegalStateException(
                SecretDecoder.decode(""));

        return verifyPin(-1, p);
    }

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
        Session storedSession = session.getState(profile.getRowId());
        profile.getRecord().setSecondaryKey(storedSession);

        if (this.check(profile.getRecord().getSecondaryKey(), hashPin(pin))) {
            setCurrentProfile(profile);

            return OperationResult.ofSuccess((short) 0);
        } else {
        	int remaining = 5 - ++failures;

            if (remaining > 0) {
                profile.getRecord().getState().setFailures(failures);
                session.add(profile);

                return OperationResult.ofFailure((short) 1, remaining);
            } else {
                // Too many failed attempts: the profile is removed
                clearCurrent();
                removeProfile(profile);

                return OperationResult.ofFailure((short) 2, 0);
            }
        }
    }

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
            if (!(isValidName = isValidName(nameInput))) {
                resultValue = (short)-2;
            } else {
                isValidName = true;
                for (int n = 0; n < nameInput.length(); ++n) {
                    char character = nameInput.charAt(n);
                    if ((character < 'A' || character > 'Z') && (character < 'a' || character > 'z')
                            && (character < '0' || character > '9') && character != ' ' && character != '\ufffd') {
                        isValidName = false;

                        break;
                    }
                }

                if (!isValidName)
                    resultValue = (short) -3;
            }
        } else {
            resultValue = (short) -1;
        }

        return resultValue;
    }

    public boolean isValidName(String nameInput) {
        return session.isNameFree(nameInput);
    }

}
