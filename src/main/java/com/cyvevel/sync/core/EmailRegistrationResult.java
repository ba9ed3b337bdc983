/*
 * Immutable value pairing a masked email with a retry delay in seconds; equality, hashing and
 * printing all use both fields.
 */
package com.cyvevel.sync.core;

public final class EmailRegistrationResult {
    public final String maskedEmail;
    public final int retryAfterSeconds;

    @Override
    public final boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof EmailRegistrationResult other)) return false;
        return maskedEmail.equals(other.maskedEmail) && retryAfterSeconds == other.retryAfterSeconds;
    }

    @Override
    public final int hashCode() {
        // The hash is 31 times the email's hash plus the delay, so an email hash of 10 and a delay
        // of 60 give 370; a null email throws here and in equals.
        int hash = maskedEmail.hashCode();
        return 31 * hash + Integer.hashCode(retryAfterSeconds);
    }

    @Override
    public final String toString() {
        return "OwwRegistrationEmailResult(maskedEmail=" + maskedEmail + ", retryAfterSeconds=" + retryAfterSeconds + ")";
    }

    /**
     * Takes the delay before the email, the reverse of the field order.
     */
    public EmailRegistrationResult(int retryAfterSeconds, String maskedEmail) {
        this.maskedEmail = maskedEmail;
        this.retryAfterSeconds = retryAfterSeconds;
    }
}
