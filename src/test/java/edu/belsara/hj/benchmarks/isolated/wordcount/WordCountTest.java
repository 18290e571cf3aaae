package edu.belsara.hj.benchmarks.isolated.wordcount;

import edu.belsara.hj.Programs;
import org.junit.Test;

import static edu.belsara.hj.Programs.lineWith;
import static org.junit.Assert.assertEquals;

public class WordCountTest {

    /**
     * Five chunks cut words in the middle; the text (62 distinct words, 126 in all) starts with a
     * word.
     */
    @Test
    public void isolatedTablesAndTheConcurrentMapCountEveryWordOnce() {
        for (Class<?> program : new Class<?>[]{WordCountCoarseObjectIsolationBenchmark.class, WordCountConcHashMapBenchmark.class}) {
            final String out = Programs.run(program, new String[]{"numWorkers=5"}, "-file", "data/wordcount.txt", "-iter", "1");
            assertEquals(program.getSimpleName(), "unique words = 62", lineWith(out, "unique words"));
            assertEquals(program.getSimpleName(), "total words = 126", lineWith(out, "total words"));
        }
    }
}
