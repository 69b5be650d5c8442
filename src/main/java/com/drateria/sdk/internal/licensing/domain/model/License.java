/*
 * Holds a licence's ten fields as final public fields set once by the constructor. Licences are
 * compared by value: two are equal only when every field matches. hashCode combines the same ten
 * fields, so licences can serve as keys in hash-based collections.
 */
package com.drateria.sdk.internal.licensing.domain.model;

/**
 * The fields every decoded licence carries; dates are epoch milliseconds.
 */
public class License {
    public final String type;
    public final String name;
    public final long lastModified;
    public final String companyName;
    public final String contactInfo;
    public final String contactEmail;
    public final String subLicensingPublicKey;
    public final long startDate;
    public final long expirationDate;
    public final long graceEndDate;

    public License(String type, String name, long lastModified, String companyName, String contactInfo,
                   String contactEmail, String subLicensingPublicKey, long startDate, long expirationDate,
                   long graceEndDate) {
        this.type = type;
        this.name = name;
        this.lastModified = lastModified;
        this.companyName = companyName;
        this.contactInfo = contactInfo;
        this.contactEmail = contactEmail;
        this.subLicensingPublicKey = subLicensingPublicKey;
        this.startDate = startDate;
        this.expirationDate = expirationDate;
        this.graceEndDate = graceEndDate;
    }

    @Override
    public boolean equals(Object o) {
        // Same reference short-circuits the field checks.
        if (this == o) return true;
        // The getClass comparison means a subclass instance never equals a License, even with
        // matching fields.
        if (o == null || getClass() != o.getClass()) return false;
        License that = (License) o;
        // The longs are compared with == first, then the strings with Objects.equals, which treats
        // two nulls as equal, so fields left unset on both sides still match.
        return lastModified == that.lastModified
                && startDate == that.startDate
                && expirationDate == that.expirationDate
                && graceEndDate == that.graceEndDate
                && java.util.Objects.equals(type, that.type)
                && java.util.Objects.equals(name, that.name)
                && java.util.Objects.equals(companyName, that.companyName)
                && java.util.Objects.equals(contactInfo, that.contactInfo)
                && java.util.Objects.equals(contactEmail, that.contactEmail)
                && java.util.Objects.equals(subLicensingPublicKey, that.subLicensingPublicKey);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, which keeps equal licences hashing alike; a
        // field added to one must be added to the other.
        return java.util.Objects.hash(type, name, lastModified, companyName, contactInfo, contactEmail,
                subLicensingPublicKey, startDate, expirationDate, graceEndDate);
    }
}
