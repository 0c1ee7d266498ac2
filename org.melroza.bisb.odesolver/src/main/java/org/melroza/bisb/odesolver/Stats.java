package org.melroza.bisb.odesolver;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Densities, samplers and summaries used by the priors, the likelihood and the algorithms.
 * Arguments are always (location, scale, x) with x last. Densities are 0 outside their support.
 * Random numbers come from ThreadLocalRandom, so the samplers can be called from any thread.
 */
public final class Stats {

	private static final double SQRT2PI = Math.sqrt(2.0 * Math.PI);

	private static final double LOG_SQRT2PI = 0.5 * Math.log(2.0 * Math.PI);

	// Lanczos approximation with g = 7 and 9 terms; relative error about 1e-15 for x > 0.
	private static final double LANCZOS_G = 7.0;

	private static final double[] LANCZOS = { 0.99999999999980993, 676.5203681218851,
			-1259.1392167224028, 771.32342877765313, -176.61502916214059, 12.507343278686905,
			-0.13857109526572012, 9.9843695780195716e-6, 1.5056327351493116e-7 };

	private Stats() {
	}

	/**
	 * Natural logarithm of the gamma function. Arguments below 0.5 use the reflection formula.
	 */
	public static double logGamma(double x) {
		if (x < 0.5)
			return Math.log(Math.PI / Math.abs(Math.sin(Math.PI * x))) - logGamma(1.0 - x);
		x -= 1.0;
		double sum = LANCZOS[0];
		for (int i = 1; i < LANCZOS.length; i++)
			sum += LANCZOS[i] / (x + i);
		double t = x + LANCZOS_G + 0.5;
		return LOG_SQRT2PI + (x + 0.5) * Math.log(t) - t + Math.log(sum);
	}

	/**
	 * Normal density N(x; mean, sd^2).
	 */
	public static double gaussianPDF(double mean, double sd, double x) {
		double z = (x - mean) / sd;
		return Math.exp(-0.5 * z * z) / (Math.abs(sd) * SQRT2PI);
	}

	/**
	 * Phi(z), the standard normal distribution function. Absolute error below 1e-15; the tails
	 * keep their relative accuracy, so 1 - Phi(-z) can be replaced by Phi(z).
	 */
	public static double standardGaussianCDF(double z) {
		if (Double.isNaN(z))
			return Double.NaN;
		if (z < -3.0)
			return upperTail(-z);
		if (z > 3.0)
			return 1.0 - upperTail(z);
		// Taylor series 0.5 + phi(z) * (z + z^3/3 + z^5/(3*5) + ...), all terms of one sign.
		double term = z, sum = z, z2 = z * z;
		for (int i = 3; sum + term != sum; i += 2) {
			term = term * z2 / i;
			sum += term;
		}
		return 0.5 + sum * Math.exp(-0.5 * z2) / SQRT2PI;
	}

	/**
	 * 1 - Phi(z) for z >= 3 by the continued fraction phi(z) / (z + 1/(z + 2/(z + 3/(z + ...)))),
	 * evaluated from the back. 200 levels give full double precision from z = 3 on.
	 */
	private static double upperTail(double z) {
		if (z > 40.0)
			return 0.0;
		double f = z;
		for (int k = 200; k >= 1; k--)
			f = z + k / f;
		return Math.exp(-0.5 * z * z) / SQRT2PI / f;
	}

	/**
	 * Gamma density with the given shape and scale (mean shape*scale), for x > 0.
	 */
	public static double gammaPDF(double shape, double scale, double x) {
		if (x <= 0.0)
			return 0.0;
		return Math.exp((shape - 1.0) * Math.log(x) - x / scale - logGamma(shape) - shape * Math.log(scale));
	}

	/**
	 * Inverse gamma density scale^shape / Gamma(shape) * x^(-shape-1) * exp(-scale/x), for x > 0.
	 */
	public static double invgammaPDF(double shape, double scale, double x) {
		if (x <= 0.0)
			return 0.0;
		return Math.exp(shape * Math.log(scale) - logGamma(shape) - (shape + 1.0) * Math.log(x) - scale / x);
	}

	/**
	 * Density of x where ln x ~ N(mu, sigma^2): mu and sigma are on the log scale.
	 */
	public static double logNormalPDF(double mu, double sigma, double x) {
		if (x <= 0.0)
			return 0.0;
		return gaussianPDF(mu, sigma, Math.log(x)) / x;
	}

	/**
	 * Normal density N(mu, sigma^2) truncated to x >= 0, i.e. divided by the mass above 0.
	 */
	public static double truncatedGaussianPDF(double mu, double sigma, double x) {
		if (x < 0.0)
			return 0.0;
		return gaussianPDF(mu, sigma, x) / standardGaussianCDF(mu / Math.abs(sigma));
	}

	public static double mean(double[] a) {
		double sum = 0.0;
		for (double v : a)
			sum += v;
		return sum / a.length;
	}

	/**
	 * Sample covariance (divisor n - 1) of two arrays of equal length; 0 for fewer than two values.
	 */
	public static double cov(double[] x, double[] y) {
		int n = x.length;
		if (n < 2)
			return 0.0;
		double mx = mean(x), my = mean(y), sum = 0.0;
		for (int i = 0; i < n; i++)
			sum += (x[i] - mx) * (y[i] - my);
		return sum / (n - 1);
	}

	/**
	 * Sample standard deviation (divisor n - 1).
	 */
	public static double stDev(double[] a) {
		return Math.sqrt(cov(a, a));
	}

	/**
	 * Silverman's rule 0.9 * min(sd, IQR/1.34) * n^(-1/5) for a kernel density estimate. x must be
	 * sorted ascending. When the spread is 0 the result is still positive.
	 */
	public static double estimateBandwidth(double[] x) {
		int n = x.length;
		if (n == 0)
			return 1.0;
		double sd = stDev(x);
		double iqr = (quantile(x, 0.75) - quantile(x, 0.25)) / 1.34;
		double spread = (iqr > 0.0 && iqr < sd) ? iqr : sd;
		if (!(spread > 0.0)) {
			// all values equal: scale by their size, or 1 for zeros
			spread = Math.abs(x[0]) > 0.0 ? Math.abs(x[0]) * 1e-3 : 1.0;
		}
		return 0.9 * spread * Math.pow(n, -0.2);
	}

	// Linear interpolation between order statistics of a sorted array.
	private static double quantile(double[] sorted, double p) {
		double h = (sorted.length - 1) * p;
		int lo = (int) Math.floor(h);
		int hi = Math.min(lo + 1, sorted.length - 1);
		return sorted[lo] + (h - lo) * (sorted[hi] - sorted[lo]);
	}

	public static double sampleGaussian(double mean, double sd) {
		return mean + sd * ThreadLocalRandom.current().nextGaussian();
	}

	/**
	 * Draws from a prior by distribution code: 0 fixed (a), 1 uniform on (a, b), 2 normal (a, b)
	 * truncated to x > 0, 3 gamma (shape a, scale b), 4 log-normal exp(a + b*N), 5 inverse gamma
	 * (shape a, scale b). Codes 1 to 5 give x > 0 for valid parameters, as the algorithms work on
	 * log x.
	 */
	public static double samplePrior(int distribution, double a, double b) {
		ThreadLocalRandom rnd = ThreadLocalRandom.current();
		switch (distribution) {
		case 0:
			return a;
		case 1:
			double u;
			do {
				u = rnd.nextDouble();
			} while (u == 0.0);
			return a + (b - a) * u;
		case 2:
			return sampleTruncatedGaussian(a, b, rnd);
		case 3:
			return b * sampleGamma(a, rnd);
		case 4:
			return Math.exp(a + b * rnd.nextGaussian());
		case 5:
			return b / sampleGamma(a, rnd);
		default:
			throw new IllegalArgumentException("Unknown prior distribution " + distribution);
		}
	}

	/**
	 * Normal (mu, sigma) conditioned on x > 0. Plain rejection while its acceptance is at least
	 * 0.3; further in the tail an exponential proposal (Robert 1995) keeps it fast.
	 */
	private static double sampleTruncatedGaussian(double mu, double sigma, ThreadLocalRandom rnd) {
		sigma = Math.abs(sigma);
		if (sigma == 0.0)
			return mu;
		double lower = -mu / sigma; // the bound 0 in standard units
		double z;
		if (lower < 0.5) {
			do {
				z = rnd.nextGaussian();
			} while (!(mu + sigma * z > 0.0));
			return mu + sigma * z;
		}
		double alpha = 0.5 * (lower + Math.sqrt(lower * lower + 4.0));
		double x;
		do {
			z = lower - Math.log(1.0 - rnd.nextDouble()) / alpha;
			x = mu + sigma * z;
		} while (rnd.nextDouble() > Math.exp(-0.5 * (z - alpha) * (z - alpha)) || !(x > 0.0));
		return x;
	}

	/**
	 * Gamma(shape, 1) by Marsaglia and Tsang (2000); shapes below 1 are boosted by U^(1/shape).
	 * Never returns 0.
	 */
	private static double sampleGamma(double shape, ThreadLocalRandom rnd) {
		if (shape < 1.0) {
			double g;
			do {
				g = sampleGamma(shape + 1.0, rnd) * Math.pow(rnd.nextDouble(), 1.0 / shape);
			} while (g == 0.0);
			return g;
		}
		double d = shape - 1.0 / 3.0;
		double c = 1.0 / Math.sqrt(9.0 * d);
		while (true) {
			double x, v;
			do {
				x = rnd.nextGaussian();
				v = 1.0 + c * x;
			} while (v <= 0.0);
			v = v * v * v;
			double u = rnd.nextDouble();
			if (u < 1.0 - 0.0331 * x * x * x * x)
				return d * v;
			if (u > 0.0 && Math.log(u) < 0.5 * x * x + d * (1.0 - v + Math.log(v)))
				return d * v;
		}
	}
}
