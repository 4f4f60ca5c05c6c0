package com.beldetia.descriptors.common;

import com.google.common.annotations.Beta;

import java.io.Serializable;
import java.util.UUID;

/**
 * An object tied to the generator it belongs to by a guard object: descriptors, comparators and
 * serializers of one generator share its guard object, and objects with different guards must
 * not be mixed (their bit layouts or parameters may differ).
 */
@Beta
public interface Guarded {

    /** The guard object shared by everything made by the same generator. */
    Object getGuardObject();

    /** Makes guard objects. */
    @Beta
    final class New {
        private New() {
        }

        /** A new guard object, equal only to itself and to its serialized copies. */
        public static Object guardObject() {
            // A random UUID makes each guard distinct. The id is kept as a string, so serialized
            // copies compare equal to the guard they came from.
            return new Guard(UUID.randomUUID().toString());
        }
    }

    /** Checks that guarded objects belong together. */
    @Beta
    final class EnsureThat {
        private EnsureThat() {
        }

        /**
         * Checks that the two objects have equal guard objects.
         *
         * @param what names the second object in the error message
         * @throws IllegalArgumentException if the guards differ
         */
        public static void compatible(Guarded owner, String what, Guarded other) {
            // Guards are compared with equals, not identity, so a guard read back from serialized
            // form still matches.
            if (!owner.getGuardObject().equals(other.getGuardObject())) {
                // The owner's toString is part of the message, so it names the serializer,
                // comparator or extractor that refused.
                throw new IllegalArgumentException(what + " is not compatible with " + owner
                    + ": it was made by another generator.");
            }
        }
    }

    /** A guard object: a unique id. */
    final class Guard implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String id;

        Guard(String id) {
            this.id = id;
        }

        @Override
        public boolean equals(Object o) {
            // Equality rests on the id alone, so a deserialized copy equals the guard it was
            // written from.
            return o instanceof Guard && ((Guard) o).id.equals(id);
        }

        @Override
        public int hashCode() {
            // Consistent with equals: equal ids give equal hashes.
            return id.hashCode();
        }

        @Override
        public String toString() {
            return "guard " + id;
        }
    }
}
