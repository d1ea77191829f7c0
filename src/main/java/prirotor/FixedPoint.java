/*
 * Provides 40.24 fixed-point arithmetic on longs, with 24 fraction bits so that 1.0 is 1<<24. It
 * covers conversion from and rounding to int, a decimal parser used for the class constants,
 * square root and division. All methods are static, and the only state is the constants.
 */
package prirotor;

/**
 * FixedPoint implements 40.24 fixed point reals.
 */
public final class FixedPoint
{
	private static long PI  = parse ("3.14159265358979323846");
	
	private static final long approxTANZERO   = parse ("-6.9888366207752135");
	private static final long approxTANZEROREST = parse ("0,000000314559995508649281");
	private static final long approxTANPI     = parse ("0.05030176425872175099");
	private static final long approxTANPIHALF = parse ("2.84446368839622429");
	private static final long approxTANCONST  = parse ("0.1471039133652469065841349249");
	private static final long approxIVALUE    = parse ("0.826399783297673451");
	private static final long approxCVALUE    = parse ("0.644464067689154755092299698");

	public static long fromInt (int i)
	{
		// fromInt(3) gives 50331648, that is 3<<24.
		return ( ( ((long)i)<<24) );
	}

	/**
	 * Accepts an optional leading '-' and either '.' or ',' as the decimal point. It stops at the
	 * first other character, after 26 characters, or after eight fraction digits. Each fraction
	 * digit adds (digit<<24)/10^k, truncated, so "0.5" gives 8388608.
	 */
	private static long parse (String s)
	{
		long integerPart, result;
		int i;
		int A, D;
		int T;
		boolean IV;

		if (s==null || s.length()==0)
			return 0;
		integerPart = 0;
		result      = 0;
		D           = 10;
		A           = 0;
		IV          = false;
		T           = 0;
		i           = 0;
		if (s.charAt(0)=='-')
		{
			i = 1;
			IV = true;
		}
		while (i<s.length() && i<=25 && D/10<=(1<<24))
		{
			if (s.charAt(i)==',' || s.charAt(i)=='.')
			{
				A = 1; i++; continue;
			}
			switch (s.charAt(i))
			{
				case '0':
					T = 0;
				break;
				case '1':
					T = 1;
				break;
				case '2':
					T = 2;
				break;
				case '3':
					T = 3;
				break;
				case '4':
					T = 4;
				break;
				case '5':
					T = 5;
				break;
				case '6':
					T = 6;
				break;
				case '7':
					T = 7;
				break;
				case '8':
					T = 8;
				break;
				case '9':
					T = 9;
				break;
				default:
					if (IV)
						return -(integerPart<<24L)-result;
					else
						return (integerPart<<24L)+result;
			}
			switch (A)
			{
				case 0:
					integerPart = (integerPart)*10;
					integerPart = integerPart+T;
				break;
				default:
					result = result + (  (((long)(T)) << 24) / D );
					D = D * 10;
				break;
			}
			i++;
		}
		if (IV)
			return -(integerPart<<24)-result;
		else
			return (integerPart<<24)+result;
	}
  
	/**
	 * Takes x as a plain integer, not a 40.24 value, and returns its root in 40.24, so sqrt(4) is
	 * 2<<24. Doubling finds a power of two whose square reaches x, then bits are tried from the
	 * top down to get the integer floor; x=10 gives 3.
	 */
	public static long sqrt (long x)
	{
		long n, next;
		int p;

		if (x<0)
			throw new IllegalArgumentException(x+" is invalid for quicksqrt()");
		n    = 1;
		p    = 1;
		while ( (n*n)<x && p<31 ) { n = n << 1; p=p+1; }
		if ( (n*n)!=x )
		{
			n    = n >> 1;
			p    = p - 3;
			while (!  (p<0))
				{next = (1 << p) | n;
				 if (  next*next ==x  ) return next << 24;
				 if (  next*next >=x  ) next = n;
				 p = p - 1;
				 n = next;
				}
			// Above 0x80000 only the integer part is returned, with no fraction bits.
			if (n>0x80000)
				return n <<24;

			/* FixPt Math calculations */

			// n has the integer part of the sqrt
			// we want to calculate another 24 bits of the decimal part
			{
				// Each fraction bit c is kept while (n + c/2^24)^2, expanded as n²·2^24 + 2nc +
				// c²/2^24, stays below x·2^24. For x=10 this yields about 3.1623.
				long a, b, c, frac;
				a = (n*n) << 24;
				frac = 0;
				b = (x) << 24;
				p = 24-1;
				while (! (p<0))
					{c = (1<<p) | frac;
					 if ( 2L*n*c + a + ((c*c) >> 24) >= b) c = frac;
					 p = p - 1;
					 frac = c;
					}
				return (n << 24) + frac;
			}
		}
		else  return n << 24;
	}

	/**
	 * Computes (a<<24)/b in four ways so that intermediates stay within 64 bits. It divides
	 * directly when a<<24 fits and |b| is at least 1.0, so 3.0/2.0 gives 1.5<<24. When |b| is
	 * below 1.0, it multiplies a by the reciprocal 2^48/b, split into integer and fraction halves.
	 * When b's integer part is 2^24 or more, it divides by that integer part. Otherwise it uses
	 * the integer quotient plus a scaled remainder. A zero b throws ArithmeticException.
	 */
	public static long divide (long a, long b)
	{
		long result, o, m, l, oHigh, oLow;
		
		if (b==0)
			throw new ArithmeticException("Divide by zero");

      		if (Math.abs(a) < (1L << 39) && Math.abs(b) >= (1L << 24))
			result = ((a) << 24) / b;	/* direct 40.24 */
		else if (Math.abs(b)<(1<<24)) {
			o = (1L<<48) / b;
			m = a>>24;
			l = a - (m<<24);
			oHigh = o>>24;
			oLow = o - (oHigh<<24);
			result = ((oLow*l) >> 24) + (m*oLow + ((m*oHigh)<<24) + oHigh*l);
		}
		else if (Math.abs(b)>=(1L<<48))
			result = a / (b>>24);
		else {
			result = (a) / (b); /* give some estimate */
			m = a-(b)*result;
			if (Math.abs(m) < (1L << 39)) result = (result<<24) + (m<<24)/b;
			      else             result = (result<<24) + m / (b>>24);
		}
		return result;
	}

	public static int toInt (long a)
	{
		// Adding 0x800000 (one half) rounds to nearest, with halves going up: 2.5 gives 3 and -2.5
		// gives -2.
		return (int)( (0x800000+a)>>24);
	}
}
