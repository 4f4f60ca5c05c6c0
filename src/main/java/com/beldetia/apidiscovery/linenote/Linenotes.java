package com.beldetia.apidiscovery.linenote;

import com.beldetia.apidiscovery.Discovery;
import com.beldetia.apidiscovery.ParameterWrapper;
import com.beldetia.apidiscovery.annotations.Description;
import com.google.common.annotations.Beta;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds {@link Linenote}s.
 */
@Beta
public final class Linenotes {

    private Linenotes() {
    }

    /** A new, empty builder; the choices' type is fixed by {@link Builder#build()}. */
    public static <C> Builder builder() {
        return new Builder();
    }

    /** Collects the choices of a linenote. */
    @Beta
    public static final class Builder {

        /**
         * Insertion-ordered, so the built linenote lists its choices in the order they were added.
         */
        private final Map<String, Linenote.Choice<Object>> choices = new LinkedHashMap<>();

        private Builder() {
        }

        private void add(String name, String description, java.util.function.Function<Map<String, String>, Object> make) {
            // Names must be unique across all adds, including enum short names and preset choices.
            if (choices.containsKey(name)) {
                throw new IllegalArgumentException("Choice \"" + name + "\" is added twice.");
            }
            choices.put(name, new Linenote.Choice<>(description, make));
        }

        private static void noParameters(String name, Map<String, String> params) {
            if (!params.isEmpty()) {
                throw new IllegalArgumentException("Choice \"" + name + "\" takes no parameters: " + params.keySet());
            }
        }

        /** A choice without parameters that gives the supplier's object. */
        public Builder addSimpleChoice(final String name, String description, final Supplier<?> value) {
            // The supplier is called on each parse, not once when the choice is added.
            add(name, description, params -> {
                noParameters(name, params);
                return value.get();
            });
            return this;
        }

        /**
         * One choice for each constant of the enum, named by the short name of its
         * {@link Description} (the constant's name in lower case without one), giving
         * {@code f(constant)}.
         */
        public <E extends Enum<E>> Builder addEnumChoice(Class<E> type, final Function<? super E, ?> f) {
            for (final E e : type.getEnumConstants()) {
                Optional<Description> d = Discovery.getAnnotationIfPresent(Description.class, e);
                // Locale.ROOT keeps the lower-cased name the same whatever the default locale is.
                String name = d.isPresent() ? d.get().shortName() : e.name().toLowerCase(Locale.ROOT);
                String description = d.isPresent() ? d.get().description() : e.name();
                // Each constant gets its own choice. A constant whose name repeats an earlier one
                // makes add throw.
                add(name, description, params -> {
                    noParameters(name, params);
                    return f.apply(e);
                });
            }
            return this;
        }

        /**
         * One choice with preset parameter objects (builders with annotated parameters): the
         * line's {@code preset: i} picks the i-th preset (1 by default), further {@code key: value}
         * pairs set the preset's parameters by their short names for this call only, and
         * {@code f} turns the result into the chosen object.
         */
        public <B> Builder addMultiDtoChoices(String name, List<String> descriptions,
                final List<? extends Supplier<? extends B>> presets, final Function<? super B, ?> f) {
            // An empty preset list or a count mismatch is rejected here, not at parse time.
            if (presets.isEmpty() || descriptions.size() != presets.size()) {
                throw new IllegalArgumentException("Choice \"" + name + "\" needs one description for each preset.");
            }
            StringBuilder description = new StringBuilder();
            for (int i = 0; i < descriptions.size(); i++) {
                // For example, descriptions ["fast", "exact"] give "preset 1: fast preset 2:
                // exact".
                description.append(i == 0 ? "" : " ").append("preset ").append(i + 1).append(": ")
                    .append(descriptions.get(i));
            }
            add(name, description.toString(), params -> {
                // This is a mutable copy. The preset key is removed so that only the dto's own
                // parameters remain.
                Map<String, String> rest = new LinkedHashMap<>(params);
                String p = rest.remove("preset");
                int index;
                try {
                    // Presets are numbered from 1 on the line, so "preset: 2" picks index 1. A key
                    // without a value maps to "" and fails to parse.
                    index = p == null ? 0 : Integer.parseInt(p) - 1;
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid preset: " + p);
                }
                if (index < 0 || index >= presets.size()) {
                    throw new IllegalArgumentException("No preset " + p + " for \"" + name + "\".");
                }
                // The supplier is asked again on each parse.
                B dto = presets.get(index).get();
                // Without extra parameters the dto is passed unchanged, and nothing needs
                // restoring.
                return rest.isEmpty() ? f.apply(dto) : applyWith(dto, rest, f);
            });
            return this;
        }

        /** Applies f to the dto with the given parameter values set, then restores the dto. */
        private static <B> Object applyWith(B dto, Map<String, String> values, Function<? super B, ?> f) {
            List<ParameterWrapper> parameters = Discovery.listParameters(dto);
            List<ParameterWrapper> changed = new ArrayList<>();
            List<Object> old = new ArrayList<>();
            try {
                for (Map.Entry<String, String> v : values.entrySet()) {
                    ParameterWrapper w = null;
                    // There is no break, so if several parameters share a short name, the last one
                    // listed is used.
                    for (ParameterWrapper pw : parameters) {
                        if (pw.getShortName().equals(v.getKey())) {
                            w = pw;
                        }
                    }
                    if (w == null) {
                        throw new IllegalArgumentException("Unknown parameter \"" + v.getKey() + "\".");
                    }
                    // The old value and wrapper are recorded before parsing, so a value that fails
                    // to parse is still restored.
                    old.add(w.getCurrentValue());
                    changed.add(w);
                    w.parseParameterValue(v.getValue());
                }
                // The dto holds the line's values only while f runs.
                return f.apply(dto);
            } finally {
                // Values are restored last-first in the finally block, so the dto is reset whether
                // parsing or f throws.
                for (int i = changed.size() - 1; i >= 0; i--) {
                    changed.get(i).setValue(old.get(i));
                }
            }
        }

        /** The linenote of the choices added. */
        @SuppressWarnings("unchecked")
        public <C> Linenote<C> build() {
            Map<String, Linenote.Choice<C>> c = new LinkedHashMap<>();
            for (Map.Entry<String, Linenote.Choice<Object>> e : choices.entrySet()) {
                // This cast is unchecked. If a choice's function returns something that is not a
                // C, the error appears where the result is used as a C.
                c.put(e.getKey(), (Linenote.Choice<C>) (Linenote.Choice<?>) e.getValue());
            }
            return new Linenote<>(c);
        }
    }
}
