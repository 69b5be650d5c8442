/*
 * Declares a store of byte arrays keyed by string ids, with create, read, update, multi-id delete,
 * commit, purge and iteration over ids.
 */
package com.drateria.sdk.model.data.persistence;

import java.util.Iterator;

/**
 * A key/value store of byte arrays.
 */
public interface IKVStore {

    boolean contains(String id);

    void create(String id, byte[] data);

    byte[] read(String id);

    void update(String id, byte[] data);

    void delete(String... ids);

    void commit(boolean encryptDecrypt);

    void purge();

    Iterator<String> allIds();
}
