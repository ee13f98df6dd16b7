/*
 * Stores a ratio as one double; multiply truncates, so 1/3 of 10 gives 3, while multiplyPrecis
 * keeps 3.333.
 */
package com.ZenmeZa.pws.printing;

/** Represent a fraction
 */
public class Fraction {
	private double x;

	Fraction(int n) {
		this.x = n;
	}
	Fraction(double numerator, double denominator) {
		this.x = numerator/denominator;
	}
	public int multiply(int n) {
		return (int)(n*x);
	}
	public double multiplyPrecis(int n) {
		return n*x;
	}
	public int multiply(double n) {
		return (int)(n*x);
	}
	public boolean isLessThan(Fraction o) {
		return this.x < o.x;
	}
}
