package edu.belsara.hj.benchmarks.isolated.wordcount;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads the text of the word-count benchmarks and tells word characters from separators.
 */
final class WordCountUtil {

    private WordCountUtil() {
    }

    static char[] readFile(final String fileName) throws IOException {
        return new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8).toCharArray();
    }

    /**
     * Words are runs of the letters a to z, the initials the coarse variant keeps a table for;
     * anything else separates them.
     */
    static boolean validCharacter(final char c) {
        return c >= 'a' && c <= 'z';
    }
}
