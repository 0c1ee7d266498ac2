package org.melroza.bisb.odesolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Densities against values worked out by hand, samplers by the mean of many draws (tolerances are
 * about seven standard errors, so a false failure is practically impossible).
 */
public class StatsTest {

	private static final int N = 20000;

	@Test
	public void gaussianDensityAndDistribution() {
		assertEquals(0.3989422804014327, Stats.gaussianPDF(0, 1, 0), 1e-12);
		// exp(-1/2) / (2 * sqrt(2 pi)) for x one sd away
		assertEquals(Math.exp(-0.5) / (2 * Math.sqrt(2 * Math.PI)), Stats.gaussianPDF(1, 2, 3), 1e-12);
		assertEquals(0.9750021048517795, Stats.standardGaussianCDF(1.96), 1e-12);
		assertEquals(0.5, Stats.standardGaussianCDF(0), 1e-15);
		assertEquals(0.15865525393145707, Stats.standardGaussianCDF(-1), 1e-12);
		// far tail keeps its relative accuracy: Phi(-10) = 7.619853024160527e-24
		assertEquals(1.0, Stats.standardGaussianCDF(-10) / 7.619853024160527e-24, 1e-10);
	}

	@Test
	public void gammaAndInverseGammaDensities() {
		// x e^(-x/3) / (Gamma(2) 3^2) at x = 1
		assertEquals(Math.exp(-1.0 / 3) / 9, Stats.gammaPDF(2, 3, 1), 1e-12);
		// 2^3 / Gamma(3) * 1^(-4) * e^(-2) = 4 e^(-2)
		assertEquals(4 * Math.exp(-2), Stats.invgammaPDF(3, 2, 1), 1e-12);
		assertEquals(0.0, Stats.gammaPDF(2, 3, -1), 0);
		assertEquals(0.0, Stats.invgammaPDF(3, 2, 0), 0);
		assertEquals(Math.log(24), Stats.logGamma(5), 1e-13);
	}

	@Test
	public void logNormalDensityTakesLogScaleMu() {
		assertEquals(0.3989422804014327, Stats.logNormalPDF(0, 1, 1), 1e-12);
		assertEquals(0.33046456598348395, Stats.logNormalPDF(1, 0.5, 2), 1e-12);
		assertEquals(0.0, Stats.logNormalPDF(0, 1, 0), 0);
	}

	@Test
	public void truncatedGaussianIsNormalisedOnPositiveHalf() {
		assertEquals(2 * 0.3989422804014327, Stats.truncatedGaussianPDF(0, 1, 0), 1e-12);
		assertEquals(0.27960166925794994, Stats.truncatedGaussianPDF(1, 2, 0.5), 1e-12);
		assertEquals(0.0, Stats.truncatedGaussianPDF(1, 2, -0.1), 0);
		// midpoint rule over [0, 30]
		double sum = 0, h = 1e-3;
		for (double x = h / 2; x < 30; x += h)
			sum += Stats.truncatedGaussianPDF(-1, 2, x) * h;
		assertEquals(1.0, sum, 1e-6);
	}

	@Test
	public void summariesOfSmallArray() {
		double[] x = { 1, 2, 3, 4, 5 };
		double[] y = { 2, 4, 6, 8, 10 };
		assertEquals(3.0, Stats.mean(x), 1e-15);
		assertEquals(Math.sqrt(2.5), Stats.stDev(x), 1e-15);
		assertEquals(5.0, Stats.cov(x, y), 1e-15);
		// quartiles 2 and 4: min(sqrt(2.5), 2/1.34) = 2/1.34
		assertEquals(0.9 * 2 / 1.34 * Math.pow(5, -0.2), Stats.estimateBandwidth(x), 1e-12);
		assertTrue(Stats.estimateBandwidth(new double[] { 7, 7, 7 }) > 0);
	}

	@Test
	public void samplersHaveTheRightMeanAndArePositive() {
		assertEquals(2.0, meanOf(1, 1, 3), 0.03);             // uniform (1, 3)
		assertEquals(1.2875999, meanOf(2, 1, 1), 0.03);       // 1 + phi(1)/Phi(1)
		assertEquals(0.2830987, meanOf(2, -3, 1), 0.015);     // far tail, exponential proposal
		assertEquals(6.0, meanOf(3, 2, 3), 0.25);             // gamma shape 2 scale 3
		assertEquals(1.0, meanOf(3, 0.5, 2), 0.07);           // gamma shape below 1
		assertEquals(Math.exp(0.125), meanOf(4, 0, 0.5), 0.03); // exp(mu + sigma^2/2)
		assertEquals(2.0, meanOf(5, 4, 6), 0.07);             // scale / (shape - 1)
		assertEquals(1.5, Stats.samplePrior(0, 1.5, 9), 0);
		double sum = 0;
		for (int i = 0; i < N; i++)
			sum += Stats.sampleGaussian(2, 3);
		assertEquals(2.0, sum / N, 0.15);
	}

	private static double meanOf(int code, double a, double b) {
		double sum = 0;
		for (int i = 0; i < N; i++) {
			double s = Stats.samplePrior(code, a, b);
			assertTrue("code " + code + " drew " + s, s > 0 && !Double.isInfinite(s));
			sum += s;
		}
		return sum / N;
	}
}
