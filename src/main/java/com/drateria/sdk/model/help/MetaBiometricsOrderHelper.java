package com.drateria.sdk.model.help;

import com.drateria.sdk.model.domain.MetaBiometricComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A helper class that allows you to set the order of execution via an implicit - given order on
 * {@link #next(String...)}.
 *
 */
public class MetaBiometricsOrderHelper {

    /**
     * Rank given to uids never passed to next. They sort after all listed uids as long as fewer
     * than 1000 uids are registered.
     */
    public static final int NOT_FOUND_INDEX = 1000;
    /**
     * Static and only ever appended to. The order grows for the life of the process, and a
     * duplicated uid keeps its first index.
     */
    private static final ArrayList<String> BIOMETRICS_ORDER = new ArrayList<>();

    /**
     * Adds uids next in the stack. Order is important.
     *
     * @param biometricUIDs the uids to append to the order
     */
    public static void next(String... biometricUIDs) {
        if (biometricUIDs != null) {
            for (String uid: biometricUIDs) {
                BIOMETRICS_ORDER.add(uid);
            }
        }
    }

    /**
     * Sorts the given array in place and returns the same array. Arrays.sort is stable for
     * objects, so unlisted components keep their relative order.
     */
    public static final MetaBiometricComponent[] sortComponents(MetaBiometricComponent[] biometricsToProcess) {
        Arrays.sort(biometricsToProcess, new Comparator<MetaBiometricComponent>() {
            @Override
            public int compare(MetaBiometricComponent o1, MetaBiometricComponent o2) {
                final int o1Index = getComponentIndex(o1);
                final int o2Index = getComponentIndex(o2);
                // The subtraction cannot overflow, because both indices are in the range 0 to
                // 1000.
                return o1Index - o2Index;
            }
        });
        return biometricsToProcess;
    }

    private static int getComponentIndex(MetaBiometricComponent component) {
        for (int b=0; b<BIOMETRICS_ORDER.size(); b++) {
            String uid = BIOMETRICS_ORDER.get(b);
            if (uid.equals(component.getUID())) {
                return b;
            }
        }
        return NOT_FOUND_INDEX;
    }
}
