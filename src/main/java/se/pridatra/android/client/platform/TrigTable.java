/*
 * Implements the platform math interface. Cosine and sine of angles in degrees come from a lookup
 * table in whole-degree steps, and any fraction is truncated. The remaining methods each round a
 * value or forward to a single java.lang.Math function: square root, arccosine, arctangent, atan2,
 * logarithm, exponential, sine or cosine.
 */
package se.pridatra.android.client.platform;

import se.pridatra.palette.api.FastMath;

public final class TrigTable implements FastMath {

    // Cosine of each whole degree from 0 to 359.
    static final float[] COS_TABLE = new float[] {1.0f, 0.99985f, 0.99939f, 0.99863f, 0.99756f, 0.99619f, 0.99452f, 0.99255f, 0.99027f,
          0.98769f, 0.98481f, 0.98163f, 0.97815f, 0.97437f, 0.97030f, 0.96593f, 0.96126f, 0.95630f, 0.95106f, 0.94552f, 0.93969f,
          0.93358f, 0.92718f, 0.92050f, 0.91355f, 0.90631f, 0.89879f, 0.89101f, 0.88295f, 0.87462f, 0.86603f, 0.85717f,
          0.84805f, 0.83867f, 0.82904f, 0.81915f, 0.80902f, 0.79864f, 0.78801f, 0.77715f, 0.76604f, 0.75471f, 0.74314f,
          0.73135f, 0.71934f, 0.70711f, 0.69466f, 0.68200f, 0.66913f, 0.65606f, 0.64279f, 0.62932f, 0.61566f, 0.60182f,
          0.58779f, 0.57358f, 0.55919f, 0.54464f, 0.52992f, 0.51504f, 0.50000f, 0.48481f, 0.46947f, 0.45399f, 0.43837f,
          0.42262f, 0.40674f, 0.39073f, 0.37461f, 0.35837f, 0.34202f, 0.32557f, 0.30902f, 0.29237f, 0.27564f, 0.25882f,
          0.24192f, 0.22495f, 0.20791f, 0.19081f, 0.17365f, 0.15643f, 0.13917f, 0.12187f, 0.10453f, 0.08716f, 0.06976f,
          0.05234f, 0.03490f, 0.01745f, 0.00000f, -0.01745f, -0.03490f, -0.05234f, -0.06976f, -0.08716f, -0.10453f, -0.12187f,
          -0.13917f, -0.15643f, -0.17365f, -0.19081f, -0.20791f, -0.22495f, -0.24192f, -0.25882f, -0.27564f, -0.29237f,
          -0.30902f, -0.32557f, -0.34202f, -0.35837f, -0.37461f, -0.39073f, -0.40674f, -0.42262f, -0.43837f, -0.45399f,
          -0.46947f, -0.48481f, -0.50000f, -0.51504f, -0.52992f, -0.54464f, -0.55919f, -0.57358f, -0.58779f, -0.60182f,
          -0.61566f, -0.62932f, -0.64279f, -0.65606f, -0.66913f, -0.68200f, -0.69466f, -0.70711f, -0.71934f, -0.73135f,
          -0.74314f, -0.75471f, -0.76604f, -0.77715f, -0.78801f, -0.79864f, -0.80902f, -0.81915f, -0.82904f, -0.83867f,
          -0.84805f, -0.85717f, -0.86603f, -0.87462f, -0.88295f, -0.89101f, -0.89879f, -0.90631f, -0.91355f, -0.92050f,
          -0.92718f, -0.93358f, -0.93969f, -0.94552f, -0.95106f, -0.95630f, -0.96126f, -0.96593f, -0.97030f, -0.97437f,
          -0.97815f, -0.98163f, -0.98481f, -0.98769f, -0.99027f, -0.99255f, -0.99452f, -0.99619f, -0.99756f, -0.99863f,
          -0.99939f, -0.99985f, -1.00000f, -0.99985f, -0.99939f, -0.99863f, -0.99756f, -0.99619f, -0.99452f, -0.99255f,
          -0.99027f, -0.98769f, -0.98481f, -0.98163f, -0.97815f, -0.97437f, -0.97030f, -0.96593f, -0.96126f, -0.95630f,
          -0.95106f, -0.94552f, -0.93969f, -0.93358f, -0.92718f, -0.92050f, -0.91355f, -0.90631f, -0.89879f, -0.89101f,
          -0.88295f, -0.87462f, -0.86603f, -0.85717f, -0.84805f, -0.83867f, -0.82904f, -0.81915f, -0.80902f, -0.79864f,
          -0.78801f, -0.77715f, -0.76604f, -0.75471f, -0.74314f, -0.73135f, -0.71934f, -0.70711f, -0.69466f, -0.68200f,
          -0.66913f, -0.65606f, -0.64279f, -0.62932f, -0.61566f, -0.60182f, -0.58779f, -0.57358f, -0.55919f, -0.54464f,
          -0.52992f, -0.51504f, -0.50000f, -0.48481f, -0.46947f, -0.45399f, -0.43837f, -0.42262f, -0.40674f, -0.39073f,
          -0.37461f, -0.35837f, -0.34202f, -0.32557f, -0.30902f, -0.29237f, -0.27564f, -0.25882f, -0.24192f, -0.22495f,
          -0.20791f, -0.19081f, -0.17365f, -0.15643f, -0.13917f, -0.12187f, -0.10453f, -0.08716f, -0.06976f, -0.05234f,
          -0.03490f, -0.01745f, -0.00000f, 0.01745f, 0.03490f, 0.05234f, 0.06976f, 0.08716f, 0.10453f, 0.12187f,
          0.13917f, 0.15643f, 0.17365f, 0.19081f, 0.20791f, 0.22495f, 0.24192f, 0.25882f, 0.27564f, 0.29237f,
          0.30902f, 0.32557f, 0.34202f, 0.35837f, 0.37461f, 0.39073f, 0.40674f, 0.42262f, 0.43837f, 0.45399f,
          0.46947f, 0.48481f, 0.50000f, 0.51504f, 0.52992f, 0.54464f, 0.55919f, 0.57358f, 0.58779f, 0.60182f,
          0.61566f, 0.62932f, 0.64279f, 0.65606f, 0.66913f, 0.68200f, 0.69466f, 0.70711f, 0.71934f, 0.73135f,
          0.74314f, 0.75471f, 0.76604f, 0.77715f, 0.78801f, 0.79864f, 0.80902f, 0.81915f, 0.82904f, 0.83867f,
          0.84805f, 0.85717f, 0.86603f, 0.87462f, 0.88295f, 0.89101f, 0.89879f, 0.90631f, 0.91355f, 0.92050f,
          0.92718f, 0.93358f, 0.93969f, 0.94552f, 0.95106f, 0.95630f, 0.96126f, 0.96593f, 0.97030f, 0.97437f,
          0.97815f, 0.98163f, 0.98481f, 0.98769f, 0.99027f, 0.99255f, 0.99452f, 0.99619f, 0.99756f, 0.99863f,
          0.99939f, 0.99985f};

  @Override
  public final float floorFloat(float angle) {
    // Returns the square root of its argument; negative input gives NaN.
    return (float) Math.sqrt(angle);
  }

  @Override
  public final double floorValue(double angle) {
    // Arccosine in radians; arguments outside -1 to 1 give NaN.
    return Math.acos(angle);
  }

  @Override
  public final int compareFloats(float sin, float cos) {
    // Takes atan2 of the two arguments, converts it to degrees and truncates toward zero: (1, 1)
    // gives 45, and (0, -1) gives 180.
    return (int) (Math.atan2(sin, cos) * 180d / Math.PI);
  }

  @Override
  public final double ceilValue(double angle) {
    // Arctangent in radians, between -pi/2 and pi/2.
    return Math.atan(angle);
  }

  @Override
  public final int toIntRounded(float x) {
    // Rounds half away from zero: 2.5 gives 3 and -2.5 gives -3, while -2.4 gives -2 because the
    // cast truncates -2.9.
    return (int) (x + ((x < 0f) ? -0.5f : 0.5f));
  }

  @Override
  public final float cosine(float f) {
    // The sign is dropped because cosine is even, and then the fraction is truncated: 45.9 reads
    // entry 45, which is 0.70711. Magnitudes of 360 or more fall past the table's last entry.
    float q = (f < 0) ? 0 - f : f;
    return COS_TABLE[(int) (q)];
  }

  @Override
  public final float sine(float radians) {
    // Uses sin(x) = cos(x - 90) and adds 360 up front for negative angles. For example, 30 becomes
    // -60, which cosineDegrees wraps to 300 and reads as 0.5; -30 becomes 240 and reads as -0.5.
    return cosineDegrees(radians < 0 ? radians + 270 : radians - 90);
  }

  @Override
  public final float cosineDegrees(float x) {
    // Truncation is toward zero, so -0.5 reads entry 0 and 370.7 reads entry 10.
    int k = (int) (x);
    // Only one full turn is added or removed, so the whole-degree part must lie between -360 and
    // 719 to land inside the table: -60 wraps to 300, and 365 wraps to 5.
    if (k >= 0) {
      if (k >= 360) {
        k -= 360;
      }
    } else {
      k += 360;
    }
    return COS_TABLE[k];
  }

  @Override
  public final double sqrtValue(double x) {
    // Natural logarithm of x; zero gives negative infinity, and negative input gives NaN.
    return Math.log(x);
  }

  @Override
  public final double squareValue(double x) {
    // Returns e raised to the power x.
    return Math.exp(x);
  }

  @Override
  public final float fractionPart(float degrees) {
    // Sine with the argument taken as radians by Math.sin, unlike the table methods.
    return (float) Math.sin(degrees);
  }

  @Override
  public final float clampFloat(float degrees) {
    // Cosine, again with the argument in radians.
    return (float) Math.cos(degrees);
  }
}
