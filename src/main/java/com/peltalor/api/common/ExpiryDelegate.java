package com.peltalor.api.common;

/**
 * An object that can expire. Once it has expired it is registered with its session
 * ({@link AbstractSession#registerExpired(ExpiryDelegate)}), which gives it a {@link Zombie} and
 * purges it later: the session then sets its status to PURGED and calls {@link #removeExpired()}.
 */
public interface ExpiryDelegate extends ExpiryStatusOwner {

    /**
     * Removes the object from the session's lists and drops its listeners.
     */
    void removeExpired();

    /**
     * Gives the object the record the session keeps of it while it is expired, or null once it has
     * been purged.
     */
    void setZombie(Zombie zombie);

    /**
     * The session's record of an expired object that has not been purged yet.
     */
    final class Zombie {

        private final ExpiryDelegate delegate;

        /**
         * Package-private, so only code in this package, such as the session, can make a zombie.
         * Each zombie stays tied to one delegate.
         */
        Zombie(ExpiryDelegate delegate) {
            this.delegate = delegate;
        }

        /**
         * @return the expired object
         */
        public ExpiryDelegate getDelegate() {
            return delegate;
        }
    }
}
