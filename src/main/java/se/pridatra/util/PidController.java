/*
 * Proportional-integral-derivative controller: update adds delta times the error b - a to the
 * integral, then returns the gain-weighted sum of the error, the integral and the error change per
 * unit of delta. A delta of zero or less still updates the integral and the last error, but
 * returns 0.
 */
package se.pridatra.util;

public final class PidController {

    protected double integral;
    private double lastError;
    private final double gainP;
    private final double gainI;
    private final double gainD;

    public PidController(double adjustP, double adjustI, double adjustD) {
        // The given gains are used
        gainP = adjustP;
        gainI = adjustI;
        gainD = adjustD;
    }

    public final void reset() {
        lastError = 0;
        integral = 0;
    }

    public final double update(double delta, double a, double b) {
        // Error is the difference between b and a
        final double error = b - a;
        integral += delta * error;

        double corr;
        if (delta > 0) {
            corr = (gainP * error) + (gainI * integral) + (gainD / delta * (error - lastError));
        } else {
            corr = 0.0f;
        }

        lastError = error;

        return corr;
    }

}
