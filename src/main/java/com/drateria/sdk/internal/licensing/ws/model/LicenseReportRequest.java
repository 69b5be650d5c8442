/*
 * Nested request body: a list of product reports, each holding a licence name and one
 * OperationsReport of export, enroll and match counts.
 */
package com.drateria.sdk.internal.licensing.ws.model;

import java.util.List;

/**
 * Body of the usage report: the operation counts of each biometric licence.
 */
public class LicenseReportRequest {
    public final List<LicenseProductReport> products;

    public LicenseReportRequest(List<LicenseProductReport> products) {
        this.products = products;
    }

    public static class LicenseProductReport {
        public final String name;
        public final OperationsReport operations;

        public LicenseProductReport(String name, OperationsReport operations) {
            this.name = name;
            this.operations = operations;
        }

        public static class OperationsReport {
            public final long export;
            public final long enroll;
            public final long match;

            /**
             * The argument order is export, enroll, match, unlike BiometricLicense's enroll,
             * match, export, so the counts must be passed in this order.
             */
            public OperationsReport(long export, long enroll, long match) {
                this.export = export;
                this.enroll = enroll;
                this.match = match;
            }
        }
    }
}
