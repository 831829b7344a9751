package com.ibm.servicestation.utils;

/**
 * Running statistics over a series of samples: count, mean and population standard deviation.
 */
public class Statistic {

	private long count;
	private double sum;
	private double sumOfSquares;

	public void addSample(double value) {
		count++;
		sum += value;
		// Only three running sums are kept, so memory stays the same whatever the number of
		// samples.
		sumOfSquares += value * value;
	}

	/** Forgets all samples. */
	public void clear() {
		count = 0;
		sum = 0;
		sumOfSquares = 0;
	}

	/**
	 * @return the mean of the samples, 0 when there are none
	 */
	private double getMean() {
		return count == 0 ? 0 : sum / count;
	}

	/**
	 * Population standard deviation: the samples 30, 30, 30 give 0, the samples 10, 20 give 5.
	 *
	 * @return the standard deviation, 0 when there are no samples
	 */
	public double getStdDeviation() {
		if (count == 0) {
			return 0;
		}
		double mean = sum / count;
		// Mean of the squares minus the squared mean, e.g. samples 10 and 20: 250 - 225 = 25,
		// square root 5.
		double variance = sumOfSquares / count - mean * mean;
		// rounding can make a zero variance slightly negative
		return variance <= 0 ? 0 : Math.sqrt(variance);
	}

	@Override
	public String toString() {
		return String.format("Statistic [count=%d, mean=%.3f, stdDeviation=%.3f]", count, getMean(), getStdDeviation()); //$NON-NLS-1$
	}
}
