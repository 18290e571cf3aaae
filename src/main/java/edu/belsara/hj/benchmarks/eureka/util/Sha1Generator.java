package edu.belsara.hj.benchmarks.eureka.util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The immutable random state of a tree node: the root's is the SHA-1 digest of its id, a child's
 * the digest of its parent's digest and its spawn index, so the same root id always gives the
 * same tree.
 */
public final class Sha1Generator {

    private final byte[] digest;

    public Sha1Generator(final int rootId) {
        this.digest = sha1(ByteBuffer.allocate(4).putInt(rootId).array());
    }

    public Sha1Generator(final Sha1Generator parent, final int spawnIndex) {
        this.digest = sha1(ByteBuffer.allocate(parent.digest.length + 4).put(parent.digest).putInt(spawnIndex).array());
    }

    private static byte[] sha1(final byte[] input) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(input);
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A non-negative value (31 bits) taken from the last four bytes of the digest.
     */
    public int rand() {
        return ByteBuffer.wrap(digest, digest.length - 4, 4).getInt() & 0x7fffffff;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof Sha1Generator && Arrays.equals(digest, ((Sha1Generator) other).digest);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(digest);
    }
}
