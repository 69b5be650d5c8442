/*
 * Runs BytesTemplatesStorage over an in-memory key-value store through one full cycle: empty,
 * stored, replaced, looked up under another id, and cleared.
 */
package com.drateria.sdk.model.biometrics.persistence.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drateria.sdk.model.data.persistence.impl.InMemoryKVStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BytesTemplatesStorageTest {

    @Test
    public void storesRestoresReplacesAndClearsTheTemplatesOfOneBiometric() throws Exception {
        InMemoryKVStore kv = new InMemoryKVStore();
        // The storage is scoped by the biometric id it is built with, and its templates land in
        // the store under enrollment_ followed by that id.
        BytesTemplatesStorage storage = new BytesTemplatesStorage("4F", kv);
        assertFalse(storage.isEnrolled());
        assertNull(storage.restore());

        storage.store(new byte[][]{{1, 2}, {3}});
        assertTrue(storage.isEnrolled());
        assertTrue(kv.contains("enrollment_4F"));
        assertArrayEquals(new byte[][]{{1, 2}, {3}}, storage.restore());

        // A second store replaces the whole template array rather than adding to it.
        storage.store(new byte[][]{{9}});
        assertArrayEquals(new byte[][]{{9}}, storage.restore());
        // A storage for another id over the same store sees nothing, so ids never share an entry.
        assertFalse(new BytesTemplatesStorage("VFACE", kv).isEnrolled());

        // After clear, isEnrolled is false and restore is back to null, as before the first store.
        storage.clear();
        assertFalse(storage.isEnrolled());
        assertNull(storage.restore());
    }
}
