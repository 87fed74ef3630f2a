/*
 * Static numeric helpers. atan, atan2, asin and acos all funnel into one rational approximation
 * after argument reduction, and log uses exponent extraction plus a short series. The remaining
 * helpers turn decimal strings into integer hundredths and metres, format bytes as hex, and round
 * to a number of places.
 */
package com.belroNex.Util;

import com.belroNex.API.Entities.ClientConfig;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;

public class mMath
{
	static final double PIO2=1.5707963267948966;
	static final double nan=0.0/0.0;
	static final double p0=    896.7859740366387 ;
	static final double p1=   1780.4063164331970  ;
	static final double p2=   1153.0293515404850  ;
	static final double p3=    268.42548195503974 ;
	static final double p4=     16.15364129822302 ;
	static final double q0=    896.7859740366387  ;
	static final double q1=   2079.33497444541    ;
	static final double q2=   1666.7838148816338  ;
	static final double q3=    536.2653740312153 ;
	static final double q4=     58.95697050844462 ;
	static final double sq2m1=      0.41421356237309503;
	static final double sq2p1=      2.414213562373095  ;

	private static double msatan(double x)
	{
	    // Three ranges each keep the argument handed to mxatan small: small x directly, large x
	    // via atan(x) = pi/2 - atan(1/x), the middle via the identity below.
	    if(x<sq2m1) return mxatan(x);
	    if(x>sq2p1) return PIO2-mxatan(1/x);
	    return PIO2/2 +mxatan((x-1)/(x+1)); //atan(x) = pi/4 + atan((x-1)/(x+1))
	}
	public static double atan(double x)
	{
	    // Uses odd symmetry, so msatan only ever sees non-negative input.
	    return x>0 ? msatan(x) : -msatan(-x);
	}
	public static double atan2(double y,double x)
	{
		// True when x is zero or negligible next to y, giving ±pi/2; atan2(0,0) therefore returns
		// pi/2.
		if(y+x==y) return y>=0? PIO2: -PIO2;		// +-inf
	    double z = atan(y/x);
	    // For negative x the principal atan lands in the wrong half-plane, so the result is
	    // shifted by pi toward the sign of y.
	    if(x<0) 
	    	if (z<=0) return z+Math.PI;
	    	else return z-Math.PI;
	    else return z;
	}
	/*
	 * Asin(x), computed through atan.
	 *
	 * Special cases:
	 *      if |x|>1, NaN
	 */
	
	public static double asin(double x)
	{
		int s=0;
		if(x<0.0F) {
			x=-x;
			s=1;
		}
		if(x>1.0F) return Double.NaN;
		double r=Math.sqrt(1-x*x);
		double z;
		// Near 1, atan(x/r) = pi/2 - atan(r/x) keeps the atan argument small; at x=1, r=0 and the
		// result is exactly pi/2.
		if(x>0.7) {
			double y=r/x;
			z=PIO2 - atan(y);
		}else z=atan(x/r);
		if(s>0) return -z;
		return z;
	}

	/*
	 * Acos(x) = pi/2 - asin(x); NaN outside [-1,1].
	 */

	public static double acos(double x)

	{
	   if(x>1||x<-1) return Double.NaN;
	   return  PIO2 - asin(x);
	}
	/*
	 * ln(x)
	 *
	 * Splits x into 2^k * m with m in [1,2) and approximates
	 * ln(m) = 2*(z + z^3/3 + z^5/5), z=(m-1)/(m+1).
	 */


	public static double log(double x)
	{
	double Z, R;

	       long hx, lx;
	       int k;

	       hx = Double.doubleToLongBits(x);
	       // The biased exponent minus 1023 gives k; the 52 mantissa bits over 2^52, plus one,
	       // give f in [1,2). Example: x=8 gives k=3, f=1, Z=0, so R=3·ln2.
	       long exp=(hx&0x7ff0000000000000L)>>52;
	       k=(int)(exp-1023);
	       lx = (hx&0xfffffffffffffL);

	double f=lx/4503599627370496.0+1;
	       Z=(f-1)/(f+1);
	       double S=0;
	       for (int i=1;i<7;i+=2)
	    	   S+=pow(Z, i)/i;
	       double ln2_hi=0.6931471805599453;
	    	 R=2*S+k*ln2_hi;
	       return R;
	}
	public static int toInt(String s)
	{
		DecimalFormat df=(DecimalFormat)DecimalFormat.getInstance();
		try {
			// Parsing uses the default-locale format; an unparseable string prints its stack trace
			// and yields 0.
			return toInt(df.parse(s).doubleValue());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return 0;
	}
	public static int toInt(double d)
	{
		// Rounds to two places and strips separators, returning hundredths: 12.345 becomes
		// "12.35", then 1235. Values past about 21474836.47 make parseInt throw
		// NumberFormatException.
		String s=String.format("%.2f", d);
		s=s.replace(".", "");
		s=s.replace(",", "");
		return Integer.parseInt(s);
	}
	public static int getMeters(String s)
	{
		// Hundredths back to the unit value; "mi" multiplies by metres per mile, anything else by
		// 1000, truncating. Example: "2.5" mi gives 4023.
		double d=toInt(s)/(double)100;
		if(ClientConfig.getInstance().getDistanceUnits().equalsIgnoreCase("mi"))
			return (int)(d*1609.344);
		return (int)(d*1000);
	}
	public static String hex(byte[] b, int lenght){
		StringBuilder sb=new StringBuilder();
	    // A length of zero or less means the whole array; a length past b.length throws. {10,-1}
	    // gives "0A FF ".
	    for(int i=0;i<(lenght>0?lenght:b.length);i++){
	        sb.append(String.format("%02X ", b[i]));
	    }
	    return sb.toString();
	}
	public static double round(double value, int places) {
	    if (places < 0) throw new IllegalArgumentException();

	    // BigDecimal(double) keeps the exact binary value, so 2.675 rounds to 2.67.
	    BigDecimal bd = new BigDecimal(value);
	    bd = bd.setScale(places, RoundingMode.HALF_UP);
	    return bd.doubleValue();
	}
	private static double mxatan(double arg)
	{
	    double value;
	    double argsq=arg*arg;
	    // arg·P(arg²)/Q(arg²) in Horner form.
	    value=((((p4*argsq+p3)*argsq+p2)*argsq+p1)*argsq+p0);
	    value/=(((((argsq+q4)*argsq+q3)*argsq+q2)*argsq+q1)*argsq+q0);
	    value*=arg;
	    return value;
	}
	private static double pow(double value, int power)
	{
		double ret=value;
		// Expects power ≥ 0; power 3 takes ret through value, value², value³.
		if(power==0) return 1;
		while(power>1)
		{
			ret*=value;
			power--;
		}
		return ret;
	}
}
