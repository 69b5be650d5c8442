/*
 * Checks that AssetsHelper.copyAssetFileOrDir copies a whole asset directory, recreating it by its
 * own name below the target path, with the platform's own assets as the source.
 */
package com.drateria.sdk.model.help;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AssetsHelperTest {

    /**
     * A fresh folder for each test, removed afterwards.
     */
    @Rule
    public TemporaryFolder target = new TemporaryFolder();

    @Test
    public void copiesAnAssetDirectoryIntoItsOwnFolderUnderTheTarget() {
        // the platform's assets hold webkit/android-weberror.png (1140 bytes)
        AssetsHelper.copyAssetFileOrDir(RuntimeEnvironment.getApplication().getAssets(), "webkit", target.getRoot().getPath());
        // Checking the size proves the bytes were copied, not just that a file was created.
        assertEquals(1140, new File(target.getRoot(), "webkit/android-weberror.png").length());
    }
}
