/*
 * Represents complex numbers whose arithmetic methods each return a new object, and runs a radix-2
 * FFT over 16-bit samples. shortArray2FFTArray keeps only the largest power-of-two prefix of the
 * input, turns each sample into a real-valued Complex, transforms the array in place with fft,
 * then joins the rounded magnitudes with commas. The optional callback receives each magnitude
 * together with the low byte of the matching sample.
 */
package com.pridato.home.audio;

public class Complex
{
    /**
     * PI
     */
    public final static float pi = 3.1415926f;

    /**
     * 实部
     */
    public double real;
    /**
     * 虚部
     */
    public double image;

    public Complex() {
        real = 0;
        image = 0;
    }

    public Complex(double real, double image) {
        this.real = real;
        this.image = image;
    }

    public Complex(int a, int b) {
        real = Integer.valueOf(a).floatValue();
        image = Integer.valueOf(b).floatValue();
    }

    public Complex(double real) {
        this.real = real;
        image = 0;
    }

    ///复数的乘法
    public Complex multiply(Complex a)
    {
        Complex c = new Complex();
        c.real = (real * a.real) - (image * a.image);
        c.image = (real * a.image) + (image * a.real);
        return c;
    }

    ///复数的加法
    public Complex sum(Complex a)
    {
        Complex temp = new Complex();
        temp.real = real + a.real;
        temp.image = image + a.image;
        return temp;
    }

    /**
     * 复数的减法
     */
    public Complex cut(Complex a) {
        Complex temp = new Complex();
        temp.real = real - a.real;
        temp.image = image - a.image;
        return temp;
    }

    /**
     * 求复数周期性波形振幅
     */
    public int getIntValue() {
        // Magnitude sqrt(re²+im²), rounded; for 3+4i it is 5.
        return (int) Math.round(Math.sqrt(real * real + image * image));
    }


    /**
     * 对short类型的数组做FFT变换,返回以逗号分隔的振幅字符串
     */
    public static String shortArray2FFTArray(short[] data, Callback callback) {

        // Example: 1000 samples give length 512, so the last 488 samples are ignored.
        int length = up2int(data.length);
        short[] newData = new short[length];
        System.arraycopy(data, 0, newData, 0, length);
        Complex[] complexes = new Complex[length];
        for (int i = 0; i < newData.length; i++) {
            complexes[i] = new Complex(Double.valueOf(newData[i]));
        }
        // 快速傅里叶变换
        fft(complexes, length);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < newData.length; i++) {
            int value = complexes[i].getIntValue();
            sb.append(value).append(',');
            if (callback != null) {
                callback.conversion(i, length, value, (byte) newData[i]);
            }
        }
        String result = sb.toString();
        return result.endsWith(",") ? result.substring(0, result.length() - 1) : result;
    }


    /**
     * 快速傅里叶变
     * 换算法,计算N点的FFT变换,N必须等于2^m
     */
    private static void fft(Complex[] xin, int N) {
        int i, it, m, is, n, lev, k;
        int j = N / 2;
        Complex t1;
        Complex t2 = new Complex();
        Complex xw = new Complex();
        n = N;
        lev = 1;

        // lev becomes log2(N); for N=8, n steps through 4, 2, 1, giving lev=3.
        for (m = 1; (n = n / 2) != 1; m++) {
            lev = lev + 1;
        }

        // Bit-reversal reordering: j holds the bit-reversed index of i, and swapping only when i<j
        // moves each pair once; for N=8 it swaps 1↔4 and 3↔6.
        for (i = 1; i <= N - 2; i++) {
            if (i < j) {
                t1 = xin[j];
                xin[j] = xin[i];
                xin[i] = t1;
            }
            k = N / 2;
            while (j >= k) {
                j = j - k;
                k = k / 2;
            }
            j = j + k;
        }
        for (m = 1; m <= lev; m++) {
            int le, lex;
            le = (int) (Math.pow(2, m));
            lex = le / 2;
            for (i = 0; i < lex; i++) {
                // Twiddle factor e^(-2πi·i/le), computed in float precision from the float pi.
                float angle = 2 * pi / le * i;
                xw.real = Math.cos(angle);
                xw.image = Math.sin(angle) * (-1);
                for (is = i; is < N; is = is + le) {
                    it = is + lex;
                    t2 = xin[it].multiply(xw);
                    // cut must run before sum, because sum overwrites xin[is], which cut still
                    // needs as its old value.
                    xin[it] = xin[is].cut(t2);
                    xin[is] = xin[is].sum(t2);
                }
            }
        }
    }

    /**
     * 求不大于n的最大的2的整次幂
     */
    private static int up2int(int n) {
        // Doubles past n, then halves once: n=1000 reaches 1024 and returns 512, while n=512
        // returns 512.
        int result = 1;
        while (result <= n) {
            result = result << 1;
        }
        return result >> 1;
    }

    public interface Callback {
        void conversion(int index, int len, int result, byte original);
    }
}
