/*
 * Keeps byte arrays by string id in a concurrent hash map that lives only as long as this object.
 * create overwrites any existing entry, update removes the id and adds it again, and delete skips
 * null ids and ids that are not present. commit does nothing, since nothing is persisted.
 */
package com.drateria.sdk.model.data.persistence.impl;

import com.drateria.sdk.model.data.persistence.IKVStore;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An cache implementation of a key store.
 *
 */
public class InMemoryKVStore implements IKVStore {
    private ConcurrentHashMap<String, byte[]> mCache = new ConcurrentHashMap<String, byte[]>();

    @Override
    public boolean contains(String id) {
        return mCache.containsKey(id);
    }

    @Override
    public void create(String id, byte[] encrypted) {
        mCache.put(id, encrypted);
    }

    @Override
    public byte[] read(String id) {
        if(mCache.containsKey(id)) {
            return mCache.get(id);
        }
        return null;
    }

    @Override
    public void update(String id, byte[] encrypted) {
        delete(id);
        create(id, encrypted);
    }

    @Override
    public void delete(String ... keyID) {
        for (String id : keyID) {
            if(id != null && mCache.containsKey(id)) {
                mCache.remove(id);
            }
        }
    }

    @Override
    public void purge() {
        mCache.clear();
    }

    @Override
    public Iterator<String> allIds() {
        // Iterates the live key set, whose weakly consistent iterator may reflect changes made
        // during iteration and does not throw ConcurrentModificationException.
        return mCache.keySet().iterator();
    }

    @Override
    public void commit(boolean encryptDecrypt) {
        /** Does nothing. **/
    }
}
