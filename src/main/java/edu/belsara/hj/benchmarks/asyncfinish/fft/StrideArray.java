/*
 * Presents a strided view of a Complex array, where logical index k maps to data[start +
 * stride*k]. newStride builds a view of a view that shares the same array, which is how fftMain's
 * halves pick even and odd elements at every level.
 */
package edu.belsara.hj.benchmarks.asyncfinish.fft;

public class StrideArray {

    public static StrideArray newStride(Complex[] data) {
        StrideArray result = new StrideArray(0, 1);
        result.setData(data);
        return result;
    }

    private Complex[] data() {
        return this.data;
    }

    public void setData(Complex[] data) {
        this.data = data;
    }

    public Complex get(int index) {
        int actualIndex = this.start + this.stride * index;
        return this.data()[actualIndex];
    }

    public StrideArray newStride(int newStart, int newStride) {
        StrideArray result
                = new StrideArray(this.start + this.stride * newStart, this.stride * newStride);
        result.setData(this.data());
        return result;
    }
    private final int start;
    private final int stride;
    private Complex[] data;

    public StrideArray(int start, int stride) {
        this.start = start;
        this.stride = stride;
        // data starts null, so get fails until setData is called. Both the factory and newStride
        // call setData.
        this.data = null;
    }

}
