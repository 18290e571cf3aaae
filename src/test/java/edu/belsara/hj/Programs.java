/*
 * Runs a program's main in this JVM. It sets hj.* properties from name=value settings after
 * clearing the old ones, swaps System.out for a buffer, and returns the captured text; lineWith
 * then picks one line from it.
 */
package edu.belsara.hj;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;

/**
 * Runs a program's main as its command line would, with the runtime settings given as
 * {@code name=value} (the hj.* properties are reset first), and returns what it printed.
 */
public final class Programs {

    private Programs() {
    }

    /**
     * This is synchronized because System.out and the system properties are shared by the whole
     * JVM, and two runs at once would mix outputs and settings.
     */
    public static synchronized String run(final Class<?> program, final String[] settings, final String... args) {
        System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith("hj.")).forEach(System::clearProperty);
        for (final String setting : settings) {
            // Splitting at the first = only, so a value may itself hold =.
            final String[] nameValue = setting.split("=", 2);
            System.setProperty("hj." + nameValue[0], nameValue[1]);
        }
        final PrintStream out = System.out;
        final ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            // The cast passes args as the single String[] parameter instead of spreading it as
            // varargs.
            program.getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (final InvocationTargetException e) {
            // On failure, the captured output goes to the real stdout so it is not lost. A
            // RuntimeException from main is then rethrown as is, and anything else, Errors
            // included, is wrapped.
            out.print(captured.toString(StandardCharsets.UTF_8));
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            // Restores the real stdout on every path, failures included.
            System.setOut(out);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    public static String run(final Class<?> program, final String... args) {
        return run(program, new String[0], args);
    }

    /**
     * The first line of the output that holds the text, trimmed.
     */
    public static String lineWith(final String output, final String text) {
        // trim also removes a trailing \r left by splitting on \n alone.
        for (String line : output.split("\n")) {
            if (line.contains(text)) {
                return line.trim();
            }
        }
        throw new AssertionError("no line with '" + text + "' in:\n" + output);
    }
}
