// Stand-in for Minecraft's RandomSource, backed by a seeded java.util.Random (vanilla's legacy LCG).
package net.minecraft.util;

import java.util.Random;

/**
 * Only three draws exist here; vanilla also has floats, booleans, Gaussians, forking and
 * reseeding.
 */
public interface RandomSource {
    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public double m_188500_() {
                return random.nextDouble();
            }

            @Override
            public int m_188503_(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public long m_188505_() {
                return random.nextLong();
            }
        };
    }

    static RandomSource create() {
        return create(new Random().nextLong());
    }

    double m_188500_();

    int m_188503_(int bound);

    long m_188505_();
}
