/*
 * Holds a license record that extends the base License with a list of server certificate hashes
 * and a nested Enforce holding package names. Equality first requires the superclass equals to
 * pass, then compares the two extra fields, where null matches only null. hashCode starts from the
 * superclass hash and mixes in the same two fields in the same order, so objects that compare
 * equal also hash alike. toString prints the extra fields first and then the inherited ones.
 */
package com.drateria.sdk.internal.licensing.domain.model;

import java.util.List;

public class SdkLicense extends License {
    /**
     * The list reference is kept as passed in; nothing here copies it, and null is accepted and
     * handled by equals and hashCode.
     */
    public final List<String> serverCertHashes;
    public final Enforce enforce;

    public SdkLicense(String type, String name, long lastModified, String companyName,
                      String contactInfo, String contactEmail, String subLicensingPublicKey,
                      long startDate, long expirationDate, long graceEndDate,
                      List<String> serverCertHashes, Enforce enforce) {
        super(type, name, lastModified, companyName, contactInfo, contactEmail, subLicensingPublicKey, startDate, expirationDate, graceEndDate);
        this.serverCertHashes = serverCertHashes;
        this.enforce = enforce;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Any mismatch that License.equals reports in the inherited fields ends the comparison
        // before the extra fields are read.
        if (!super.equals(o)) return false;

        SdkLicense sdkLicense = (SdkLicense) o;

        // List.equals compares element by element in order, so the same hashes listed in a
        // different order make the licenses unequal.
        if (serverCertHashes != null ? !serverCertHashes.equals(sdkLicense.serverCertHashes) : sdkLicense.serverCertHashes != null)
            return false;
        return enforce != null ? enforce.equals(sdkLicense.enforce) : sdkLicense.enforce == null;
    }

    @Override
    public int hashCode() {
        // With both extra fields null and a superclass hash h, the result is 31*(31*h+0)+0, that
        // is 961*h.
        int result = super.hashCode();
        result = 31 * result + (serverCertHashes != null ? serverCertHashes.hashCode() : 0);
        result = 31 * result + (enforce != null ? enforce.hashCode() : 0);
        return result;
    }

    /**
     * Wraps a package name list; two instances are equal when both lists are null or List.equals
     * holds, and a null list hashes to 0.
     */
    public static class Enforce {
        public final List<String> packageNames;

        public Enforce(List<String> packageNames) {
            this.packageNames = packageNames;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Enforce enforce = (Enforce) o;

            return packageNames != null ? packageNames.equals(enforce.packageNames) : enforce.packageNames == null;
        }

        @Override
        public int hashCode() {
            return packageNames != null ? packageNames.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "Enforce{" +
                    "packageNames=" + packageNames +
                    '}';
        }
    }

    @Override
    public String toString() {
        // The output includes the contact email and the public key string verbatim, so anything
        // that logs it logs those values too.
        return "SdkLicense{" +
                "serverCertHashes=" + serverCertHashes +
                ", enforce=" + enforce +
                ", type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", lastModified=" + lastModified +
                ", companyName='" + companyName + '\'' +
                ", contactInfo='" + contactInfo + '\'' +
                ", contactEmail='" + contactEmail + '\'' +
                ", subLicensingPublicKey='" + subLicensingPublicKey + '\'' +
                ", startDate=" + startDate +
                ", expirationDate=" + expirationDate +
                ", graceEndDate=" + graceEndDate +
                '}';
    }
}
