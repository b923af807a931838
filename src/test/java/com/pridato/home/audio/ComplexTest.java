/*
 * Checks Complex.shortArray2FFTArray against a direct DFT: the 10-sample input yields one
 * comma-separated integer magnitude for each of the first 8 samples.
 */
package com.pridato.home.audio;

import com.pridato.home.AppTestCase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ComplexTest extends AppTestCase {

    @Test
    public void fftMatchesADirectDftOfThePowerOfTwoPrefix() {
        short[] signal = {100, -200, 300, 50, 0, 7, -1000, 250, 999, 999};
        int n = 8; // only the first 8 of 10 samples are transformed
        String[] fft = Complex.shortArray2FFTArray(signal, null).split(",");

        assertEquals(n, fft.length);
        for (int k = 0; k < n; k++) {
            double re = 0, im = 0;
            for (int t = 0; t < n; t++) {
                re += signal[t] * Math.cos(2 * Math.PI * k * t / n);
                im -= signal[t] * Math.sin(2 * Math.PI * k * t / n);
            }
            // The tolerance of 1.0 allows for the integer output. Bin 0, for example, is
            // |100-200+300+50+0+7-1000+250| = 493.
            assertEquals("bin " + k, Math.hypot(re, im), Integer.parseInt(fft[k]), 1.0);
        }
    }
}
