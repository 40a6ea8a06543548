/*
 * Keeps an in-memory list of profiles that mirrors storage, with each record opened using the key
 * given at construction. add, remove and rename write to storage and adjust the list. Name lookups
 * search only the list, so they find nothing until loadAll or add has run.
 */
package app.crypto;

import app.profile.Profile;
import b.a.a.b.storage.ProfileStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of profiles, kept in a {@link ProfileStorage} under the given key. Each profile keeps its
 * row id.
 */
public class EntryRegistry {
    private ProfileStorage storage;
    private byte[] key;
    private List<Profile> profiles = new ArrayList<Profile>();

    public EntryRegistry(ProfileStorage storage, byte[] key) {
        this.storage = storage;
        this.key = key;
    }

    public void loadAll() {
        profiles.clear();
        for (String name : storage.listNames()) {
            Profile p = new Profile(name);
            ProfileStorage.LoadResult result = storage.loadProfile(p, key);
            // A name whose load yields no token is left out of the list.
            if (result.getToken() != null) {
                p.setRecord(result.getToken());
                p.setRowId(result.getProfileId());
                profiles.add(p);
            }
        }
    }

    public boolean add(Profile p) {
        ProfileStorage.SaveResult result = storage.saveProfile(p, key);
        if (result.isSaved()) {
            p.setRowId(result.getProfileId());
            // Saving a profile that is already listed refreshes its row id without adding it
            // twice; this check relies on Profile's equals.
            if (!profiles.contains(p))
                profiles.add(p);
        }
        return result.isSaved();
    }

    public boolean remove(Profile p) {
        profiles.remove(p);
        return storage.deleteProfile(p);
    }

    public boolean rename(Profile p, String name) {
        // Storage is written under the new name first; if that fails, the profile keeps its old
        // name.
        boolean saved = storage.save(p, name, key);
        if (saved)
            p.setName(name);
        return saved;
    }

    public Profile getByName(String name) {
        for (Profile p : profiles) {
            // Case is ignored, so with "Conta" listed, isNameFree("CONTA") is false.
            if (p.getName().equalsIgnoreCase(name))
                return p;
        }
        return null;
    }

    public boolean isNameFree(String name) {
        return getByName(name) == null;
    }

    public int size() {
        return profiles.size();
    }

    public Profile[] toArray() {
        return profiles.toArray(new Profile[profiles.size()]);
    }

    /**
     * The secondary key of the row as stored (sealed), read afresh.
     */
    public Session loadSecondaryKey(Long rowId) {
        for (Profile p : profiles) {
            // A null rowId gives null; a match reads the record afresh from storage.
            if (rowId != null && rowId.equals(p.getRowId()))
                return storage.loadProfile(p, key).getToken().getSecondaryKey();
        }
        return null;
    }
}
