/*
 * Holds a license record that extends the base License with a version string and two nested value
 * groups, one of feature flags and one of enforced preferences. The constructor hands the ten
 * shared license fields to the superclass and keeps the three extra ones in final fields. Each
 * nested class builds its equality, hash and text form from its boolean fields only, so two
 * instances with the same flags compare equal and hash alike.
 */
package com.drateria.sdk.internal.licensing.domain.model;

public class FFLicense extends License {
    public final String version;
    public final Features features;
    public final EnforcedPreferences enforcedPreferences;

    public FFLicense(String type, String name, long lastModified, String companyName,
                     String contactInfo, String contactEmail, String subLicensingPublicKey,
                     long startDate, long expirationDate, long graceEndDate, String version,
                     Features features, EnforcedPreferences enforcedPreferences) {
        super(type, name, lastModified, companyName, contactInfo, contactEmail, subLicensingPublicKey,
                startDate, expirationDate, graceEndDate);
        // Stored as given, with no null or format check, like the two nested objects below.
        this.version = version;
        this.features = features;
        this.enforcedPreferences = enforcedPreferences;
    }

    /**
     * Three independent flags; equals compares them one by one and stops at the first mismatch.
     */
    public static class Features {
        public final boolean base;
        public final boolean stereoLiveness;
        public final boolean export;

        public Features(boolean base, boolean stereoLiveness, boolean export) {
            this.base = base;
            this.stereoLiveness = stereoLiveness;
            this.export = export;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Comparing getClass rather than using instanceof means a subclass instance never
            // equals a plain Features, which keeps equals symmetric.
            if (o == null || getClass() != o.getClass()) return false;

            Features features = (Features) o;

            if (base != features.base) return false;
            if (stereoLiveness != features.stereoLiveness) return false;
            return export == features.export;
        }

        @Override
        public int hashCode() {
            // The flags are folded in a fixed order with multiplier 31; for example base=true,
            // stereoLiveness=false, export=true gives 1, then 31*1+0=31, then 31*31+1=962.
            int result = (base ? 1 : 0);
            result = 31 * result + (stereoLiveness ? 1 : 0);
            result = 31 * result + (export ? 1 : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Features{" +
                    "base=" + base +
                    ", stereoLiveness=" + stereoLiveness +
                    ", export=" + export +
                    '}';
        }
    }

    /**
     * Wraps a single flag, so there are only two distinct values and the hash below is just 1 or
     * 0.
     */
    public static class EnforcedPreferences {
        public final boolean mandatoryLiveness;

        public EnforcedPreferences(boolean mandatoryLiveness) {
            this.mandatoryLiveness = mandatoryLiveness;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            EnforcedPreferences that = (EnforcedPreferences) o;

            return mandatoryLiveness == that.mandatoryLiveness;
        }

        @Override
        public int hashCode() {
            return (mandatoryLiveness ? 1 : 0);
        }

        @Override
        public String toString() {
            return "EnforcedPreferences{" +
                    "mandatoryLiveness=" + mandatoryLiveness +
                    '}';
        }
    }
}
