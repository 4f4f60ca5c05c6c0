package com.beldetia.apidiscovery.linenote;

import com.google.common.annotations.Beta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * A one-line notation for choosing an object among named choices, e.g. a metric:
 * {@code "tanimoto"} or {@code "tversky, preset: 2, coeffT: 0.3"}. The line is read by
 * {@link LineParser}: its command names the choice, its {@code key: value} parameters configure
 * it. Made by {@link Linenotes#builder()}.
 *
 * @param <C> the type of the chosen objects
 */
@Beta
public final class Linenote<C> {

    /** A named choice: its description and how it turns the line's parameters into an object. */
    static final class Choice<C> {
        final String description;
        final Function<Map<String, String>, C> make;

        Choice(String description, Function<Map<String, String>, C> make) {
            this.description = description;
            this.make = make;
        }
    }

    private final Map<String, Choice<C>> choices;

    Linenote(Map<String, Choice<C>> choices) {
        // This is a copy, so later changes to the builder's map do not reach this linenote. The
        // LinkedHashMap keeps the order in which choices were added.
        this.choices = Collections.unmodifiableMap(new LinkedHashMap<>(choices));
    }

    /**
     * The object the line chooses.
     *
     * @throws IllegalArgumentException for a malformed line, an unknown choice or bad parameters
     */
    public C parse(String line) {
        // Surrounding white space is ignored. A null line throws NullPointerException.
        ParseRes r = LineParser.parse(line.trim());
        Choice<C> c = choices.get(r.getCommand());
        if (c == null) {
            // The message lists every valid name, in the order they were added.
            throw new IllegalArgumentException("Unknown choice \"" + r.getCommand() + "\"; valid choices: "
                + String.join(", ", choices.keySet()));
        }
        // The choice's function checks the parameters. The builder's functions throw
        // IllegalArgumentException for parameters they reject.
        return c.make.apply(r.getParameters());
    }

    /** The names of the choices, in the order they were added. */
    public List<String> getChoiceNames() {
        // Returns a fresh copy, so callers may change it.
        return new ArrayList<>(choices.keySet());
    }

    /** The description of the named choice, null if there is no such choice. */
    public String getDescription(String choice) {
        Choice<C> c = choices.get(choice);
        return c == null ? null : c.description;
    }

    /** One line per choice: its name and description. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Choice<C>> e : choices.entrySet()) {
            sb.append(e.getKey()).append(": ").append(e.getValue().description).append('\n');
        }
        return sb.toString();
    }
}
