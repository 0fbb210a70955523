/*
 * Collects static helpers for amateur-radio spot data: formatting frequency text, validating
 * six-character grid locators and turning them into coordinates, distances, bearings, an azimuthal
 * projection, mapping a frequency to band and mode, and finding a callsign's country. Country
 * lookup uses two static tables that must be filled first by calling createDXCCList on an
 * instance. That call loads the raw dxcc resource into DXCCDataBase and builds the hard-coded
 * prefix ranges in DXCCList. getCountry reads DXCCList and getCountryNew reads DXCCDataBase.
 * setAzimuthDxStation passes the result of cordinates to azimuth to fill a DXCStation.
 */
package com.dralafen.rcforb.client.helper;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.dralafen.rcforb.client.R;
import com.dralafen.rcforb.client.objects.DXCStation;
import com.dralafen.rcforb.client.objects.Point;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Mixes static helpers with instance methods. An instance is needed for createDXCCList, formatTime
 * and freq_to_band, and for the inner classes, which are not static and so need an enclosing
 * Calculations.
 */
public class Calculations {
	
	/**
	 * One row of the prefix table. from and to are three-character callsign bounds. getCountry
	 * compares their first two characters and then their first character; the third only passes
	 * over a row that ends before a callsign's third letter.
	 */
	public class Country {
		public String from;
		public String to;
		public String country;
		
		public Country (String f, String t, String c) {
			from = f;
			to = t;
			country = c;
		}
		
	}
	
	/**
	 * One row of the dxcc resource as parsed by loadCountries. exact keeps the raw text of field 8
	 * ("" where a line has none) and getCountryNew skips rows where it equals "true"; latitude and
	 * longitude come from fields 5 and 6.
	 */
	public class DXCountry {
		public String key;
		public String name;
		public String continent;
		public String exact;
		public double latitude;
		public double longitude;
	}

	/**
	 * Prefix-range table read by getCountry. It stays null until createDXCCList builds it, and
	 * each call replaces it with a fresh list.
	 */
	static List<Country> DXCCList;
	/**
	 * Rows read from the dxcc resource and searched by getCountryNew. loadCountries only appends,
	 * so each createDXCCList call adds every row again.
	 */
	static List<DXCountry> DXCCDataBase = new ArrayList<DXCountry>();

	/**
	 * Left-pads a value to three digits so the kHz part of a frequency keeps its width, e.g. 7
	 * gives "007", 45 gives "045" and 0 gives "000". Values of 1000 or more come back unpadded,
	 * and a negative value matches no branch and returns the initial empty string.
	 */
	private static String fillZeros(Integer x) {
		String out = new String();

		if (x >= 100) {
			out = "" + x;
		}
		else if ((x < 100) && (x >= 10)) {
			out = "0" + x;
		}
		else if ((x < 10) && (x > 0)){
			out = "00" + x;
		}
		else if (x == 0) {
			out = "000";
		}

		return out;
	}

	/**
	 * Turns a frequency in Hz, given as text, into MHz, three-digit kHz and one digit of hundreds
	 * of Hz. Anything parseInt rejects, including null or a value beyond int range, yields null.
	 * Example: "14195000" gives 14, 195 and 0, so "14.195.0"; "7012345" gives 7, "012" and 3, so
	 * "7.012.3".
	 */
	public static String frequencyFormat(String frequency) {
		String formated = null;

		Integer freq;

		try {
			freq = Integer.parseInt(frequency);
		} catch (Exception e) {
			return formated;
		}
		Integer freqMHz = freq / 1000000;
		// Remainder after whole MHz, in whole kHz; for a non-negative input it is always 0..999,
		// the range fillZeros pads.
		Integer freqDot1 = (freq - (freqMHz * 1000000)) / 1000;
		// Only the hundreds-of-Hz digit is kept; the tens and units of Hz are dropped by integer
		// division.
		Integer freqDot2 = ((freq - (freqMHz * 1000000) - (freqDot1 * 1000)) / 100);
		formated = new String(freqMHz + "." + fillZeros(freqDot1) + "." + freqDot2);
		return formated;
	}

	/**
	 * Accepts only six characters laid out as two letters A-R, two digits and two letters A-X.
	 * Letters are matched in upper case only, so "jo62qm" fails here, while cordinates upper-cases
	 * before calling. Null returns false rather than throwing.
	 */
	public static boolean checkLocator(String locator){
		String alpha = "ABCDEFGHIJKLMNOPQRSTUVWX";

		Log.d("Cordinates", "locator = " + locator);
		if (locator == null || locator.length() != 6) {
			return false;
		}
		char[] loc = locator.toCharArray();
		// check II
		if (alpha.indexOf(loc[0]) < 0 || alpha.indexOf(loc[0]) > 17) return false;
		if (alpha.indexOf(loc[1]) < 0 || alpha.indexOf(loc[1]) > 17) return false;
		// check 11
		Integer n1;
		try {
			// Parsing a single character means any non-digit, including a sign, makes valueOf
			// throw and the locator is rejected.
			n1 = Integer.valueOf(locator.substring(2, 3));
		} catch (Exception e) {
			return false;
		}
		if (n1 > 10) return false;
		// check 22
		Integer n2;
		try {
			n2 = Integer.valueOf(locator.substring(3, 4));
		} catch (Exception e) {
			return false;
		}
		if (n2 > 10) return false;		
		// check LL
		if (alpha.indexOf(loc[4]) < 0 || alpha.indexOf(loc[4]) > 23) return false;
		if (alpha.indexOf(loc[5]) < 0 || alpha.indexOf(loc[5]) > 23) return false;
		return true;
	}

	/**
	 * Converts a locator to the centre of its six-character square, returning null when
	 * checkLocator rejects it. locator must be non-null, since toUpperCase runs before that check.
	 * x is built from the first letter, first digit and fifth letter and spans -180..180; y is
	 * built from the second letter, second digit and sixth letter and spans -90..90.
	 */
	public static Point cordinates (String locator) {
		Point point = null;
		String alpha = "ABCDEFGHIJKLMNOPQRSTUVWX";

		Log.d("Cordinates", "locator = " + locator.toUpperCase());
		// checkLocator sees the upper-cased string, so a lower-case locator is accepted through
		// this path.
		if (!checkLocator(locator.toUpperCase())) {
			return point;
		}
		char[] loc = locator.toUpperCase().toCharArray();

		int l1, l2, l3, l4, n1, n2;
		
		// Subtracting 9 moves field-letter indexes 0..17 to -9..8, so the 20-degree and 10-degree
		// fields are counted from -180 and -90.
		l1 = alpha.indexOf(loc[0]) - 9;
		l2 = alpha.indexOf(loc[1]) - 9;
		Log.d("Cordinates", "l1 = " + l1 + ", l2 = " + l2);
		if (l1 > 8) return point;
		if (l2 > 8) return point;
		// check 11
		try {
			// Digits are read from the original string; upper-casing does not change them.
			n1 = Integer.valueOf(locator.substring(2, 3));
			n2 = Integer.valueOf(locator.substring(3, 4));
		} catch (Exception e) {
			return point;
		}
		Log.d("Cordinates", "n1 = " + n1 + ", n2 = " + n2);

		l3 = alpha.indexOf(loc[4]);
		if (l3 > 23) return point;
		l4 = alpha.indexOf(loc[5]);
		if (l4 > 23) return point;

		// Worked example for "JO62QM": J and O give l1 0 and l2 5, the digits are 6 and 2, and Q
		// and M give 16 and 12. X = 0 + 12 + 32/24 + 1/24 = 13.375 and Y = 50 + 2 + 12/24 + 1/48 =
		// 52.5208333. The 1/24 and 1/48 terms add half a subsquare, so the point is its centre.
		double X = (20.0 * l1) + 2.0 * n1 + (2.0 * l3) / 24 + (double) 1 / 24;
		double Y = (10.0 * l2) +  n2 +  l4 / 24.0 + (double) 1 / 48;
		
		// Casting the scaled value to int truncates toward zero at six decimals, so Y above
		// becomes 52.520833. The scaled magnitudes stay within 180000000, which fits in an int.
		int x1 = (int) (X * 1000000);
		int y1 = (int) (Y * 1000000);
		Log.d("Cordinates", "X = " + x1 + ", Y = " + y1);
		point = new Point();
		point.x = (double) x1 / 1000000;
		point.y = (double) y1 / 1000000;

		return point;

	}

	// Calculates distance between two GeoPoints on WGS84.
	public static double distance(GeoPoint a, GeoPoint b) {
		// GeoPoint holds microdegrees, so each value is divided by 1e6. distanceBetween writes
		// metres into res[0] and bearings into the later slots; only the distance is returned,
		// divided by 1000 to give kilometres.
		float res[] = new float[3];
		Location.distanceBetween((double) a.getLatitudeE6() / 1000000, (double) a.getLongitudeE6() / 1000000, 
				(double) b.getLatitudeE6() / 1000000, (double) b.getLongitudeE6() / 1000000, res);
		return (double) res[0] / 1000;
	}

	/**
	 * Projects the point (x longitude, y latitude) onto an azimuthal equidistant plane centred on
	 * (longitude, latitude). fi_rad holds the centre latitude and fi0_rad holds the projected
	 * point's latitude. The output is in radians of arc, so a point a quarter circle away lands
	 * π/2 from the origin.
	 */
	public static Point calculateAzimuthProjection(double longitude, double latitude, double x, double y) {
		//x - longitude
		//y - latitude 
		//longitude is center
		Point xy = new Point();

		double lambda0_rad = Math.toRadians(longitude);
		double fi_rad = Math.toRadians(latitude);
		double lambda_rad =  Math.toRadians(x);
		double fi0_rad = Math.toRadians(y);
		// acos of the spherical law of cosines gives the central angle c in 0..π. For centre (0,
		// 0) and point (90, 0), c = acos(0 + 1 * 1 * cos 90°) = π/2, so k = π/2, x = π/2 and y =
		// 0.
		// Rounding can push the cosine just above 1, so it is held at 1.
		double c = Math.acos(Math.min(1, Math.sin(fi_rad) * Math.sin(fi0_rad) + 
				Math.cos(fi_rad) * Math.cos(fi0_rad) * Math.cos(lambda_rad - lambda0_rad)));

		// k rises from 1 at the centre (its limit, taken where c is 0) to π/2 at a quarter circle
		// and grows without bound toward the antipode, where sin c approaches 0.
		double k = c == 0 ? 1 : c / Math.sin(c);

		xy.x = k * Math.cos(fi0_rad) * Math.sin(lambda_rad - lambda0_rad);
		xy.y = k * (Math.cos(fi_rad) * Math.sin(fi0_rad) - Math.sin(fi_rad) * Math.cos(fi0_rad) * Math.cos(lambda_rad - lambda0_rad));

		return xy;
	}

	/**
	 * Computes the initial great-circle bearing from (longitude, latitude) to (x, y) with the
	 * usual atan2 form, then negates it before wrapping into 0..360. If atan2 gives π/2, the
	 * result is (360 - 90) % 360 = 270; if it gives -π/2, the result is 450 % 360 = 90.
	 */
	public static double azimuth(double longitude, double latitude, double x, double y) {
		Log.d("azimuth", "lambda0 =" + longitude + " fi0 = " + latitude);
		Log.d("azimuth", "lambda1 =" + x + " fi1 = " + y);
		
		double lambda0_rad = Math.toRadians(longitude);
		double lambda1_rad = Math.toRadians(x);
		double fi0_rad = Math.toRadians(latitude);
		double fi1_rad =  Math.toRadians(y);
		
		// y_ and x_ are the east and north components of the direction toward the target, and
		// atan2 takes the quadrant from their signs.
		double y_ = Math.sin(lambda1_rad - lambda0_rad) * Math.cos(fi1_rad);
		double x_ = Math.cos(fi0_rad) * Math.sin(fi1_rad) - Math.sin(fi0_rad) * Math.cos(fi1_rad) * Math.cos(lambda1_rad - lambda0_rad);
		double B_ = Math.atan2(y_, x_);			// res = +- pi
		// Adding 360 before % keeps the result non-negative, because Java's % keeps the sign of
		// the dividend. An atan2 result of 0 yields 360 % 360 = 0.
		double res = (360.0 + Math.toDegrees(B_ * (-1))) % 360.0;	// in degree
		
		return res;
	}

	
	
	// Calculates the azimuth between two geoPoints.
	public static double azimuth(GeoPoint b, GeoPoint a) {
		// X and Y are the longitude and latitude differences from b to a in microdegrees.
		// toRadians scales both by the same factor, so the ratio Y/X and the signs, which are all
		// the branches use, stay unchanged.
		double X=a.getLongitudeE6() - b.getLongitudeE6();
		double Y=a.getLatitudeE6() - b.getLatitudeE6();
		// alfa is π, so a target with X > 0 and Y = 0 gives 0.5 * π rad, which toDegrees turns
		// into 90.
		double alfa= Math.PI;
		X =  Math.toRadians(X);
		Y =  Math.toRadians(Y);
		double res=0;

		// Angles run clockwise from north. Targets east of b use half alfa minus atan and targets
		// west use one and a half alfa minus atan, so X < 0 with Y = 0 gives 1.5 * π rad.
		if (X > 0) { res= 0.5 * alfa - Math.atan(Y/X);}		
		if (X < 0) { res= 1.5 * alfa - Math.atan(Y/X);}
		// A target directly north or south gives 0 or alfa. Identical points, with X and Y both 0,
		// leave res at 0.
		if (X == 0) {
			if (Y > 0) {res = 0;}
			if (Y < 0) {res = alfa;}
		} 
		return Math.toDegrees(res);
	}

	/**
	 * Sets station.azimuth to the bearing from locator me to the station, or to 0 when me is null
	 * or not a valid locator. The own position's x is negated before azimuth receives it as the
	 * longitude. The station's longitude and latitude are passed as stored.
	 */
	public static void setAzimuthDxStation(DXCStation station, String me) {

		Point a = null;

		if (me != null) {
			a = cordinates(me);
		} else {
			station.azimuth = 0;
		}
		if (me != null && a != null) {
			// The value stored is in degrees, 0..360, as returned by the four-double azimuth
			// overload.
			station.azimuth = azimuth(a.x * -1, a.y, station.longitude, station.latitude);
		} else {
			station.azimuth = 0;
		}
	}

	/**
	 * Maps a callsign to a country name by prefix range in DXCCList, so createDXCCList must have
	 * run first. A callsign shorter than three characters returns "Wrong call!" and one matching
	 * no range returns "Unknown country.". getCountryNew runs first on the same string, so
	 * callsing must be non-null before the length check.
	 */
	public static final String getCountry(String callsing) {
		getCountryNew(callsing);


		if (callsing.length() >= 3) {
			// The first pass compares the two-character prefix, case-insensitively, with the first
			// two characters of each range and returns the first row in list order that contains
			// it. "DL1ABC" gives "DL", which lies within "DA".."DR", so Germany. A third letter past
			// the row's end passes it over: "SSN1AB" skips "SSA".."SSM" for "SSN".."STZ", Sudan,
			// while "3D2ABC", with a digit there, takes the first row, "3DA".."3DM".
			String tmp = callsing.substring(0, 2);
			for (int i = 0; i < DXCCList.size(); i++) {
				Country c = DXCCList.get(i);
				String from = c.from;
				String to = c.to;
				from = from.substring(0, 2);
				to = to.substring(0, 2);
				if (from.compareToIgnoreCase(tmp) <= 0) {
					if (to.compareToIgnoreCase(tmp) >= 0) {	
						if (Character.isLetter(callsing.charAt(2)) && c.to.compareToIgnoreCase(callsing.substring(0, 3)) < 0) continue;
						return c.country;
					}	
				}
			}
			// Fallback on the first character alone. "S4ABC" fits no two-character range, since
			// "S3" < "S4" < "S5", so the first row starting with S, "S2A".."S3Z", is returned.
			tmp = tmp.substring(0, 1);
			for (int i = 0; i < DXCCList.size(); i++) {
				Country c = DXCCList.get(i);
				String from = c.from;
				String to = c.to;
				from = from.substring(0, 1);
				to = to.substring(0, 1);			
				if (from.compareToIgnoreCase(tmp) <= 0) {
					if (to.compareToIgnoreCase(tmp) >= 0) {
						return c.country;
					}
				}
			}
			return "Unknown country.";
		} else {
			return "Wrong call!";
		}
	}

	/**
	 * Finds the dxcc row whose key shares the longest run of leading characters with the callsign.
	 * It compares case-sensitively and skips rows whose exact field is "true". It returns null
	 * when DXCCDataBase is empty or no key shares even the first character. Because the test is
	 * >=, a tie goes to the later row: for "DL1ABC", key "DL" (2) beats "D" (1) in either order,
	 * but of two keys both scoring 2 the second wins.
	 */
	public static DXCountry getCountryNew(String callsign) {

		int foundIndex = -1;
		int matchrate = 0;
		String alphaNum = "0123456789";

		int i = 0, triesCnt;
		triesCnt = 0;

		for (i=0; i<callsign.length(); i++) {
			if (triesCnt > 3) {
				break;
			}
			triesCnt++;
			if (alphaNum.indexOf(callsign.charAt(i))>0) {
				
			}
		}

		for (i = 0; i < DXCCDataBase.size(); i++){
			DXCountry curDxCountry = DXCCDataBase.get(i);
			int currMatchRate = 0;
			int currIndex = 0;
			// Every loaded row must have a non-null exact; equals compares it with the literal
			// text "true".
			if (curDxCountry.exact.equals("true")) continue;
				
			// Counting stops at the shorter of key and callsign or at the first differing
			// character. So a key longer than the callsign can still score on its shared part,
			// e.g. key "DL1" against "DL" scores 2.
			while ((currIndex < curDxCountry.key.length()) && (currIndex < callsign.length())) {
				
				if (curDxCountry.key.charAt(currIndex)==callsign.charAt(currIndex)) {
					currMatchRate++;
				} else {
					break;
				}
				
				currIndex++;
			}
			// only entries sharing at least one leading character are candidates
			if (currMatchRate > 0 && currMatchRate >= matchrate) {
				matchrate = currMatchRate;
				foundIndex = i;
			}
		}

		if (foundIndex != -1) {
			return DXCCDataBase.get(foundIndex);
		} else {
			return null;
		}
	}


	//load DX list
	private void loadCountries(Context context) {
		// Reads the raw dxcc resource line by line. Each non-empty line is split on ';', and
		// fields 0, 1, 4, 5, 6 and 8 become key, name, continent, latitude, longitude and exact. A
		// null context is logged and leaves DXCCDataBase unchanged.
		if (context == null) {
			Log.e("loadCountries", "Context is null ");
			return;
		}
		InputStream inputStream = context.getResources().openRawResource(R.raw.dxcc);
		InputStreamReader inputreader = new InputStreamReader(inputStream);
		BufferedReader buffreader = new BufferedReader(inputreader);
		String line;
		String[] valuesArray;
		int j = 0;

		try {

			// readLine returns null at end of stream, which ends the loop; empty lines are skipped
			// before splitting.
			while ((line=buffreader.readLine()) != null) {
				if (!line.equals("")) {
					// String.split drops trailing empty fields, so a line whose last fields are
					// empty comes back shorter and can fail the length test.
					valuesArray = line.split(";");

					if (valuesArray != null) {
						if (valuesArray.length > 7) {
							DXCountry dxCountry = new DXCountry();

							dxCountry.key = 		valuesArray[0];
							dxCountry.name = 		valuesArray[1];
							dxCountry.continent = 	valuesArray[4];
							// A latitude or longitude that is not a number throws here. The single
							// catch around the loop then ends loading, keeping the rows added
							// before that line.
							dxCountry.latitude = 	Double.valueOf(valuesArray[5]);
							dxCountry.longitude = 	Double.valueOf(valuesArray[6]);
							// split drops an empty ninth field; such a row reads as not exact
							dxCountry.exact = 		valuesArray.length > 8 ? valuesArray[8] : "";
							DXCCDataBase.add(dxCountry);
						}
					}
					j++;
				}
			}

		} catch (Exception e) {
			Log.e("loadCountries", "Exception " + e.getMessage());
			e.printStackTrace();
		} finally {
			// closing the buffered reader also closes the stream reader and the resource stream
			try {
				buffreader.close();
			} catch (Exception e) {
			}
		}
	}


	/**
	 * Inserts a colon after the first two characters of a zulu time, e.g. "1342" becomes "13:42".
	 * Input shorter than four characters throws StringIndexOutOfBoundsException, and anything
	 * after the fourth character is dropped.
	 */
	public String formatTime(String zulu) {
		String sector1 = zulu.substring(0, 2);
		String sector2 = zulu.substring(2, 4);
		return sector1 + ":" + sector2;
	}

	/**
	 * Classifies a frequency in Hz into band (wavelength in metres), bandString and mode, writes
	 * them into spot and returns that same object. Outside every listed range, spot gets 0.0, "0"
	 * and "unknown". On 60m, 4m and 1.25m, mode also stays "unknown".
	 */
	public DXCStation freq_to_band(DXCStation spot, int freq) {
		double band = 0.0;
		String mode = "unknown";
		String bandString = "0";

		// Integer division truncates, so 14070999 Hz becomes 14070 kHz and counts as CW on 20m;
		// every boundary below is an inclusive kHz value.
		int freqKHz = freq / 1000;

		if ((freqKHz >= 135) && (freqKHz <= 138)) {
			band = 2190.0;
			bandString = "2190m";
			mode = "CW";

		} else if ((freqKHz >= 1800) && (freqKHz <= 2000)) {
			band = 160.0;
			bandString = "160m";
			if (freqKHz >= 1800 && freqKHz <= 1838) {
				mode = "CW";
			} else if (freqKHz > 1838 && freqKHz <= 1840) {
				mode = "DIGITAL";
			} else if (freqKHz > 1840 && freqKHz <= 2000) {
				mode = "LSB";
			}

		} else if ((freqKHz >= 3500) && (freqKHz <= 4000)) {
			band = 80.0;
			bandString = "80m";
			if (freqKHz >= 3500 && freqKHz <= 3580) {
				mode = "CW";
			} else if (freqKHz > 3580 && freqKHz <= 3600) {
				mode = "DIGITAL";
			} else if (freqKHz > 3600 && freqKHz <= 4000) {
				mode = "LSB";
			}

		} else if ((freqKHz >= 5000) && (freqKHz <= 5500)) {
			band = 60.0;
			bandString = "60m";	

		} else if ((freqKHz >= 7000) && (freqKHz <= 7300)) {
			band = 40.0;
			bandString = "40m";
			if (freqKHz >= 7000 && freqKHz <= 7040) {
				mode = "CW";
			} else if (freqKHz > 7040 && freqKHz <= 7050) {
				mode = "DIGITAL";
			} else if (freqKHz > 7050 && freqKHz <= 7300) {
				mode = "LSB";
			}

		} else if ((freqKHz >= 10100) && (freqKHz <= 10150)) {
			band = 30.0;
			bandString = "30m";
			if (freqKHz >= 10100 && freqKHz <= 10140) {
				mode = "CW";
			} else if (freqKHz > 10140 && freqKHz <= 10150) {
				mode = "DIGITAL";
			}

		} else if ((freqKHz >= 14000) && (freqKHz <= 14350)) {
			band = 20.0;
			bandString = "20m";	
			// The sub-ranges do not cover every kHz. 14100 kHz falls between the DIGITAL and USB
			// tests and keeps mode "unknown", as do 28191..28300 kHz on 10m and 51001..54000 kHz
			// on 6m.
			if (freqKHz >= 14000 && freqKHz <= 14070) {
				mode = "CW";
			} else if (freqKHz > 14070 && freqKHz <= 14099) {
				mode = "DIGITAL";
			} else if (freqKHz > 14100 && freqKHz <= 14350) {
				mode = "USB";
			}

		} else if ((freqKHz >= 18068) && (freqKHz <= 18268)) {
			band = 17.0;
			bandString = "17m";
			if (freqKHz >= 18068 && freqKHz <= 18095) {
				mode = "CW";
			} else if (freqKHz > 18095 && freqKHz <= 18110) {
				mode = "DIGITAL";
			} else if (freqKHz > 18110 && freqKHz <= 18268) {
				mode = "USB";
			}

		} else if ((freqKHz >= 21000) && (freqKHz <= 21450)) {
			band = 15.0;
			bandString = "15m";
			if (freqKHz >= 21000 && freqKHz <= 21070) {
				mode = "CW";
			} else if (freqKHz > 21070 && freqKHz <= 21150) {
				mode = "DIGITAL";
			} else if (freqKHz > 21150 && freqKHz <= 21450) {
				mode = "USB";
			}

		} else if ((freqKHz >= 24890) && (freqKHz <= 24990)) {
			band = 12.0;
			bandString = "12m";
			if (freqKHz >= 24890 && freqKHz <= 24915) {
				mode = "CW";
			} else if (freqKHz > 24915 && freqKHz <= 24930) {
				mode = "DIGITAL";
			} else if (freqKHz > 24930 && freqKHz <= 24990) {
				mode = "USB";
			}

		} else if ((freqKHz >= 28000) && (freqKHz <= 29700)) {
			band = 10.0;
			bandString = "10m";
			if (freqKHz >= 28000 && freqKHz <= 28070) {
				mode = "CW";
			} else if (freqKHz > 28070 && freqKHz <= 28190) {
				mode = "DIGITAL";
			} else if (freqKHz > 28300 && freqKHz <= 29700) {
				mode = "USB";
			}

		} else if ((freqKHz >= 50000) && (freqKHz <= 54000)) {
			band = 6.0;
			bandString = "6m";
			if (freqKHz >= 50000 && freqKHz <= 50100) {
				mode = "CW";
			} else if (freqKHz > 50100 && freqKHz <= 50500) {
				mode = "USB";
			} else if (freqKHz > 50500 && freqKHz <= 51000) {
				mode = "DIGITAL";
			}

		} else if ((freqKHz >= 70000) && (freqKHz <= 71000)) {
			band = 4.0;
			bandString = "4m";

		} else if ((freqKHz >= 144000) && (freqKHz <= 148000)) {
			band = 2.0;
			bandString = "2m";
			if (freqKHz >= 144000 && freqKHz <= 144150) {
				mode = "CW";
			} else if (freqKHz > 144150 && freqKHz <= 144400) {
				mode = "USB";
			} else if (freqKHz > 144400 && freqKHz <= 148000) {
				mode = "unknown";
			}

		} else if ((freqKHz >= 220000) && (freqKHz <= 226000)) {
			band = 1.25;
			bandString = "1.25m";

		} else if ((freqKHz >= 420000) && (freqKHz <= 470000)) {
			band = 0.7;
			bandString = "70cm";
			mode = "unknown";

		} else if ((freqKHz >= 902000) && (freqKHz <= 928000)) {
			band = 0.33;
			bandString = "33cm";
			mode = "unknown";

		} else if ((freqKHz >= 1200000) && (freqKHz <= 1300000)) {
			band = 0.23;
			bandString = "23cm";
			mode = "unknown";

		} else if ((freqKHz >= 2390000) && (freqKHz <= 2450000)) {
			band = 0.13;
			bandString = "13cm";
			mode = "unknown";

		} else if ((freqKHz >= 3300000) && (freqKHz <= 3500000)) {
			band = 0.09;
			bandString = "9cm";
			mode = "unknown";

		} else if ((freqKHz >= 5650000) && (freqKHz <= 5850000)) {
			band = 0.053;
			bandString = "5.3cm";
			mode = "unknown";

		} else if ((freqKHz >= 10000000) && (freqKHz <= 10500000)) {
			band = 0.03;
			bandString = "3cm";
			mode = "unknown";

		} else if ((freqKHz >= 24000000) && (freqKHz <= 24050000)) {
			band = 0.0125;
			bandString = "1.25cm";
			mode = "unknown";

		} else if ((freqKHz >= 47000000) && (freqKHz <= 47200000)) {
			band = 0.0063;
			bandString = "6.3mm";
			mode = "unknown";

		}

		Log.d("freq_to_band", "Looking for mode for frequency:" + freqKHz + " Found mode:" + mode);

		// spot is changed in place, so any caller holding the same reference sees the new band,
		// mode and bandString.
		spot.band = band;
		spot.mode = mode;
		spot.bandString = bandString;

		return spot;		
	}
	
	
	/**
	 * Loads the dxcc resource into DXCCDataBase, then rebuilds DXCCList. With a null context,
	 * loading is skipped but the list is still built. Row order matters because getCountry returns
	 * the first matching range: the "SSA".."SSM" Egypt row comes before "SSN".."STZ" Sudan, so an
	 * "SS" call without a third letter maps to Egypt.
	 */
	public void createDXCCList(Context conetxt){
		loadCountries(conetxt);
		// A new list is assigned here rather than appended to, so repeated calls do not duplicate
		// ranges, unlike DXCCDataBase.
		DXCCList = new ArrayList<Country>();

		DXCCList.add(new Country("2AA","2ZZ", "United Kingdom and Northern Ireland"));
		DXCCList.add(new Country("3AA","3AZ", "Monaco"));
		DXCCList.add(new Country("3BA","3BZ", "Mauritius"));
		DXCCList.add(new Country("3CA","3CZ", "Equatorial Guinea "));
		DXCCList.add(new Country("3DA","3DM", "Swaziland"));
		DXCCList.add(new Country("3DN","3DZ", "Fiji "));
		DXCCList.add(new Country("3EA","3FZ", "Panama "));
		DXCCList.add(new Country("3GA","3GZ", "Chile"));
		DXCCList.add(new Country("3HA","3UZ", "China"));
		DXCCList.add(new Country("3VA","3VZ", "Tunisia"));
		DXCCList.add(new Country("3WA","3WZ", "Viet Nam"));
		DXCCList.add(new Country("3XA","3XZ", "Guinea"));
		DXCCList.add(new Country("3YA","3YZ", "Norway"));
		DXCCList.add(new Country("3ZA","3ZZ", "Poland"));
		DXCCList.add(new Country("4AA","4CZ", "Mexico"));
		DXCCList.add(new Country("4DA","4IZ", "Philippines "));
		DXCCList.add(new Country("4JA","4KZ", "Azerbaijani Republic"));
		DXCCList.add(new Country("4LA","4LZ", "Georgia "));
		DXCCList.add(new Country("4MA","4MZ", "Venezuela "));
		DXCCList.add(new Country("4NA","4OZ", "Yugoslavia (Federal Republic of)"));
		DXCCList.add(new Country("4PA","4SZ", "Sri Lanka"));
		DXCCList.add(new Country("4TA","4TZ", "Peru"));
		DXCCList.add(new Country("4UA","4UZ", "United Nations"));
		DXCCList.add(new Country("4VA","4VZ", "Haiti "));
		DXCCList.add(new Country("4WA","4WZ", "East Timor (U.N.Transitional Administration)"));
		DXCCList.add(new Country("4XA","4XZ", "Israel (State of)"));
		DXCCList.add(new Country("4YA","4YZ", "International Civil Aviation Organization"));
		DXCCList.add(new Country("4ZA","4ZZ", "Israel (State of)"));
		DXCCList.add(new Country("5AA","5AZ", "Libya (Socialist People's Libyan Arab Jamahiriya)"));
		DXCCList.add(new Country("5BA","5BZ", "Cyprus "));
		DXCCList.add(new Country("5CA","5GZ", "Morocco (Kingdom of)"));
		DXCCList.add(new Country("5HA","5IZ", "Tanzania (United Republic of)"));
		DXCCList.add(new Country("5JA","5KZ", "Colombia "));
		DXCCList.add(new Country("5LA","5MZ", "Liberia "));
		DXCCList.add(new Country("5NA","5OZ", "Nigeria"));
		DXCCList.add(new Country("5PA","5QZ", "Denmark"));
		DXCCList.add(new Country("5RA","5SZ", "Madagascar "));
		DXCCList.add(new Country("5TA","5TZ", "Mauritania"));
		DXCCList.add(new Country("5UA","5UZ", "Niger "));
		DXCCList.add(new Country("5VA","5VZ", "Togolese Republic"));
		DXCCList.add(new Country("5WA","5WZ", "Western Samoa"));
		DXCCList.add(new Country("5XA","5XZ", "Uganda "));
		DXCCList.add(new Country("5YA","5ZZ", "Kenya "));
		DXCCList.add(new Country("6AA","6BZ", "Egypt"));
		DXCCList.add(new Country("6CA","6CZ", "Syrian"));
		DXCCList.add(new Country("6DA","6JZ", "Mexico"));
		DXCCList.add(new Country("6KA","6NZ", "Korea "));
		DXCCList.add(new Country("6OA","6OZ", "Somali Democratic Republic"));
		DXCCList.add(new Country("6PA","6SZ", "Pakistan"));
		DXCCList.add(new Country("6TA","6UZ", "Sudan"));
		DXCCList.add(new Country("6VA","6WZ", "Senegal"));
		DXCCList.add(new Country("6XA","6XZ", "Madagascar"));
		DXCCList.add(new Country("6YA","6YZ", "Jamaica"));
		DXCCList.add(new Country("6ZA","6ZZ", "Liberia"));
		DXCCList.add(new Country("7AA","7IZ", "Indonesia"));
		DXCCList.add(new Country("7JA","7NZ", "Japan"));
		DXCCList.add(new Country("7OA","7OZ", "Yemen"));
		DXCCList.add(new Country("7PA","7PZ", "Lesotho"));
		DXCCList.add(new Country("7QA","7QZ", "Malawi"));
		DXCCList.add(new Country("7RA","7RZ", "Algeria"));
		DXCCList.add(new Country("7SA","7SZ", "Sweden"));
		DXCCList.add(new Country("7TA","7YZ", "Algeria"));
		DXCCList.add(new Country("7ZA","7ZZ", "Saudi Arabia"));
		DXCCList.add(new Country("8AA","8IZ", "Indonesia "));
		DXCCList.add(new Country("8JA","8NZ", "Japan"));
		DXCCList.add(new Country("8OA","8OZ", "Botswana"));
		DXCCList.add(new Country("8PA","8PZ", "Barbados"));
		DXCCList.add(new Country("8QA","8QZ", "Maldives"));
		DXCCList.add(new Country("8RA","8RZ", "Guyana"));
		DXCCList.add(new Country("8SA","8SZ", "Sweden"));
		DXCCList.add(new Country("8TA","8YZ", "India"));
		DXCCList.add(new Country("8ZA","8ZZ", "Saudi Arabia"));
		DXCCList.add(new Country("9AA","9AZ", "Croatia"));
		DXCCList.add(new Country("9BA","9DZ", "Iran"));
		DXCCList.add(new Country("9EA","9FZ", "Ethiopia"));
		DXCCList.add(new Country("9GA","9GZ", "Ghana"));
		DXCCList.add(new Country("9HA","9HZ", "Malta"));
		DXCCList.add(new Country("9IA","9JZ", "Zambia "));
		DXCCList.add(new Country("9KA","9KZ", "Kuwait"));
		DXCCList.add(new Country("9LA","9LZ", "Sierra Leone"));
		DXCCList.add(new Country("9MA","9MZ", "Malaysia"));
		DXCCList.add(new Country("9NA","9NZ", "Nepal"));
		DXCCList.add(new Country("9OA","9TZ", "Democratic Republic of the Congo"));
		DXCCList.add(new Country("9UA","9UZ", "Burundi"));
		DXCCList.add(new Country("9VA","9VZ", "Singapore"));
		DXCCList.add(new Country("9WA","9WZ", "Malaysia"));
		DXCCList.add(new Country("9XA","9XZ", "Rwandese Republic"));
		DXCCList.add(new Country("9YA","9ZZ", "Trinidad and Tobago"));
		DXCCList.add(new Country("A2A","A2Z", "Botswana"));
		DXCCList.add(new Country("A3A","A3Z", "Tonga"));
		DXCCList.add(new Country("A4A","A4Z", "Oman"));
		DXCCList.add(new Country("A5A","A5Z", "Bhutan"));
		DXCCList.add(new Country("A6A","A6Z", "United Arab Emirates"));
		DXCCList.add(new Country("A7A","A7Z", "Qatar"));
		DXCCList.add(new Country("A8A","A8Z", "Liberia"));
		DXCCList.add(new Country("A9A","A9Z", "Bahrain"));
		DXCCList.add(new Country("AAA","ALZ", "United States of America"));
		DXCCList.add(new Country("AMA","AOZ", "Spain"));
		DXCCList.add(new Country("APA","ASZ", "Pakistan"));
		DXCCList.add(new Country("ATA","AWZ", "India"));
		DXCCList.add(new Country("AXA","AXZ", "Australia"));
		DXCCList.add(new Country("AYA","AZZ", "Argentine Republic"));
		DXCCList.add(new Country("BAA","BTZ", "China"));
		DXCCList.add(new Country("BUA","BXZ", "Taiwan"));
		DXCCList.add(new Country("BYA","BZZ", "China"));
		DXCCList.add(new Country("C2A","C2Z", "Nauru"));
		DXCCList.add(new Country("C3A","C3Z", "Andorra"));
		DXCCList.add(new Country("C4A","C4Z", "Cyprus"));
		DXCCList.add(new Country("C5A","C5Z", "Gambia"));
		DXCCList.add(new Country("C6A","C6Z", "Bahamas"));
		DXCCList.add(new Country("C7A","C7Z", "World Meteorological Organization"));
		DXCCList.add(new Country("C8A","C9Z", "Mozambique"));
		DXCCList.add(new Country("CAA","CEZ", "Chile"));
		DXCCList.add(new Country("CFA","CKZ", "Canada"));
		DXCCList.add(new Country("CLA","CMZ", "Cuba"));
		DXCCList.add(new Country("CNA","CNZ", "Morocco"));
		DXCCList.add(new Country("COA","COZ", "Cuba"));
		DXCCList.add(new Country("CPA","CPZ", "Bolivia "));
		DXCCList.add(new Country("CQA","CUZ", "Portugal"));
		DXCCList.add(new Country("CVA","CXZ", "Uruguay"));
		DXCCList.add(new Country("CYA","CZZ", "Canada"));
		DXCCList.add(new Country("D2A","D3Z", "Angola"));
		DXCCList.add(new Country("D4A","D4Z", "Cape Verde"));
		DXCCList.add(new Country("D5A","D5Z", "Liberia"));
		DXCCList.add(new Country("D6A","D6Z", "Comoros"));
		DXCCList.add(new Country("D7A","D9Z", "Korea"));
		DXCCList.add(new Country("DAA","DRZ", "Germany"));
		DXCCList.add(new Country("DSA","DTZ", "Korea"));
		DXCCList.add(new Country("DUA","DZZ", "Philippines"));
		DXCCList.add(new Country("E2A","E2Z", "Thailand"));
		DXCCList.add(new Country("E3A","E3Z", "Eritrea"));
		DXCCList.add(new Country("E4A","E4Z", "Palestine"));
		DXCCList.add(new Country("EAA","EHZ", "Spain"));
		DXCCList.add(new Country("EIA","EJZ", "Ireland"));
		DXCCList.add(new Country("EKA","EKZ", "Armenia"));
		DXCCList.add(new Country("ELA","ELZ", "Liberia"));
		DXCCList.add(new Country("EMA","EOZ", "Ukraine"));
		DXCCList.add(new Country("EPA","EQZ", "Iran"));
		DXCCList.add(new Country("ERA","ERZ", "Moldova"));
		DXCCList.add(new Country("ESA","ESZ", "Estonia"));
		DXCCList.add(new Country("ETA","ETZ", "Ethiopia"));
		DXCCList.add(new Country("EUA","EWZ", "Belarus"));
		DXCCList.add(new Country("EXA","EXZ", "Kyrgyz Republic"));
		DXCCList.add(new Country("EYA","EYZ", "Tajikistan"));
		DXCCList.add(new Country("EZA","EZZ", "Turkmenistan"));
		DXCCList.add(new Country("FAA","FZZ", "France"));
		DXCCList.add(new Country("GAA","GZZ", "United Kingdom and Northern Ireland"));
		DXCCList.add(new Country("H2A","H2Z", "Cyprus"));
		DXCCList.add(new Country("H3A","H3Z", "Panama"));
		DXCCList.add(new Country("H4A","H4Z", "Solomon Islands"));
		DXCCList.add(new Country("H6A","H7Z", "Nicaragua"));
		DXCCList.add(new Country("H8A","H9Z", "Panama "));
		DXCCList.add(new Country("HAA","HAZ", "Hungary"));
		DXCCList.add(new Country("HBA","HBZ", "Switzerland"));
		DXCCList.add(new Country("HCA","HDZ", "Ecuador"));
		DXCCList.add(new Country("HEA","HEZ", "Switzerland"));
		DXCCList.add(new Country("HFA","HFZ", "Poland"));
		DXCCList.add(new Country("HGA","HGZ", "Hungary"));
		DXCCList.add(new Country("HHA","HHZ", "Haiti"));
		DXCCList.add(new Country("HIA","HIZ", "Dominican Republic"));
		DXCCList.add(new Country("HJA","HKZ", "Colombia"));
		DXCCList.add(new Country("HLA","HLZ", "Korea"));
		DXCCList.add(new Country("HMA","HMZ", "Democratic People's Republic of Korea"));
		DXCCList.add(new Country("HNA","HNZ", "Iraq"));
		DXCCList.add(new Country("HOA","HPZ", "Panama"));
		DXCCList.add(new Country("HQA","HRZ", "Honduras"));
		DXCCList.add(new Country("HSA","HSZ", "Thailand"));
		DXCCList.add(new Country("HTA","HTZ", "Nicaragua"));
		DXCCList.add(new Country("HUA","HUZ", "El Salvador "));
		DXCCList.add(new Country("HVA","HVZ", "Vatican City State"));
		DXCCList.add(new Country("HWA","HYZ", "France"));
		DXCCList.add(new Country("HZA","HZZ", "Saudi Arabia (Kingdom of)"));
		DXCCList.add(new Country("IAA","IZZ", "Italy"));
		DXCCList.add(new Country("J2A","J2Z", "Djibouti"));
		DXCCList.add(new Country("J3A","J3Z", "Grenada"));
		DXCCList.add(new Country("J4A","J4Z", "Greece"));
		DXCCList.add(new Country("J5A","J5Z", "Guinea-Bissau"));
		DXCCList.add(new Country("J6A","J6Z", "Saint Lucia"));
		DXCCList.add(new Country("J7A","J7Z", "Dominica"));
		DXCCList.add(new Country("J8A","J8Z", "Saint Vincent and the Grenadines"));
		DXCCList.add(new Country("JAA","JSZ", "Japan"));
		DXCCList.add(new Country("JTA","JVZ", "Mongolia"));
		DXCCList.add(new Country("JWA","JXZ", "Norway"));
		DXCCList.add(new Country("JYA","JYZ", "Jordan"));
		DXCCList.add(new Country("JZA","JZZ", "Indonesia"));
		DXCCList.add(new Country("KAA","KZZ", "United States of America"));
		DXCCList.add(new Country("L2A","L9Z", "Argentine Republic"));
		DXCCList.add(new Country("LAA","LNZ", "Norway"));
		DXCCList.add(new Country("LOA","LWZ", "Argentine Republic"));
		DXCCList.add(new Country("LXA","LXZ", "Luxembourg"));
		DXCCList.add(new Country("LYA","LYZ", "Lithuania"));
		DXCCList.add(new Country("LZA","LZZ", "Bulgaria"));
		DXCCList.add(new Country("MAA","MZZ", "United Kingdom and Northern Ireland"));
		DXCCList.add(new Country("NAA","NZZ", "United States of America"));
		DXCCList.add(new Country("OAA","OCZ", "Peru"));
		DXCCList.add(new Country("ODA","ODZ", "Lebanon"));
		DXCCList.add(new Country("OEA","OEZ", "Austria"));
		DXCCList.add(new Country("OFA","OJZ", "Finland"));
		DXCCList.add(new Country("OKA","OLZ", "Czech Republic"));
		DXCCList.add(new Country("OMA","OMZ", "Slovak Republic"));
		DXCCList.add(new Country("ONA","OTZ", "Belgium"));
		DXCCList.add(new Country("OUA","OZZ", "Denmark"));
		DXCCList.add(new Country("P2A","P2Z", "Papua New Guinea"));
		DXCCList.add(new Country("P3A","P3Z", "Cyprus"));
		DXCCList.add(new Country("P4A","P4Z", "Netherlands - Aruba"));
		DXCCList.add(new Country("P5A","P9Z", "Democratic People's Republic of Korea"));
		DXCCList.add(new Country("PAA","PIZ", "Netherland"));
		DXCCList.add(new Country("PJA","PJZ", "Netherlands Antilles"));
		DXCCList.add(new Country("PKA","POZ", "Indonesia"));
		DXCCList.add(new Country("PPA","PYZ", "Brazil"));
		DXCCList.add(new Country("PZA","PZZ", "Suriname"));
		DXCCList.add(new Country("RAA","RZZ", "Russian Federation"));
		DXCCList.add(new Country("S2A","S3Z", "Bangladesh (People's Republic of)"));
		DXCCList.add(new Country("S5A","S5Z", "Slovenia"));
		DXCCList.add(new Country("S6A","S6Z", "Singapore"));
		DXCCList.add(new Country("S7A","S7Z", "Seychelles"));
		DXCCList.add(new Country("S8A","S8Z", "South Africa"));
		DXCCList.add(new Country("S9A","S9Z", "Sao Tome and Principe"));
		DXCCList.add(new Country("SAA","SMZ", "Sweden"));
		DXCCList.add(new Country("SNA","SRZ", "Poland"));
		DXCCList.add(new Country("SSA","SSM", "Egypt"));
		DXCCList.add(new Country("SSN","STZ", "Sudan"));
		DXCCList.add(new Country("SUA","SUZ", "Egypt"));
		DXCCList.add(new Country("SVA","SZZ", "Greece"));
		DXCCList.add(new Country("T2A","T2Z", "Tuvalu"));
		DXCCList.add(new Country("T3A","T3Z", "Kiribati"));
		DXCCList.add(new Country("T4A","T4Z", "Cuba"));
		DXCCList.add(new Country("T5A","T5Z", "Somali Democratic Republic"));
		DXCCList.add(new Country("T6A","T6Z", "Afghanistan"));
		DXCCList.add(new Country("T7A","T7Z", "San Marino"));
		DXCCList.add(new Country("T8A","T8Z", "Palau"));
		DXCCList.add(new Country("T9A","T9Z", "Bosnia and Herzegovina"));
		DXCCList.add(new Country("TAA","TCZ", "Turkey"));
		DXCCList.add(new Country("TDA","TDZ", "Guatemala"));
		DXCCList.add(new Country("TEA","TEZ", "Costa Rica"));
		DXCCList.add(new Country("TFA","TFZ", "Iceland"));
		DXCCList.add(new Country("TGA","TGZ", "Guatemala"));
		DXCCList.add(new Country("THA","THZ", "France"));
		DXCCList.add(new Country("TIA","TIZ", "Costa Rica"));
		DXCCList.add(new Country("TJA","TJZ", "Cameroon"));
		DXCCList.add(new Country("TKA","TKZ", "France"));
		DXCCList.add(new Country("TLA","TLZ", "Central African Republic"));
		DXCCList.add(new Country("TMA","TMZ", "France"));
		DXCCList.add(new Country("TNA","TNZ", "Congo "));
		DXCCList.add(new Country("TOA","TQZ", "France"));
		DXCCList.add(new Country("TRA","TRZ", "Gabonese Republic"));
		DXCCList.add(new Country("TSA","TSZ", "Tunisia"));
		DXCCList.add(new Country("TTA","TTZ", "Chad"));
		DXCCList.add(new Country("TUA","TUZ", "C\u00f4te d'Ivoire"));
		DXCCList.add(new Country("TVA","TXZ", "France"));
		DXCCList.add(new Country("TYA","TYZ", "Benin"));
		DXCCList.add(new Country("TZA","TZZ", "Mali"));
		DXCCList.add(new Country("UAA","UIZ", "Russian Federation"));
		DXCCList.add(new Country("UJA","UMZ", "Uzbekistan"));
		DXCCList.add(new Country("UNA","UQZ", "Kazakhstan"));
		DXCCList.add(new Country("URA","UZZ", "Ukraine"));
		DXCCList.add(new Country("V2A","V2Z", "Antigua and Barbuda"));
		DXCCList.add(new Country("V3A","V3Z", "Belize"));
		DXCCList.add(new Country("V4A","V4Z", "Saint Kitts and Nevis"));
		DXCCList.add(new Country("V5A","V5Z", "Namibia"));
		DXCCList.add(new Country("V6A","V6Z", "Micronesia"));
		DXCCList.add(new Country("V7A","V7Z", "Marshall Islands"));
		DXCCList.add(new Country("V8A","V8Z", "Brunei Darussalam"));
		DXCCList.add(new Country("VAA","VGZ", "Canada"));
		DXCCList.add(new Country("VHA","VNZ", "Australia"));
		DXCCList.add(new Country("VOA","VOZ", "Canada"));
		DXCCList.add(new Country("VPA","VQZ", "United Kingdom and Northern Ireland"));
		DXCCList.add(new Country("VRA","VRZ", "China - Honkong"));
		DXCCList.add(new Country("VSA","VSZ", "United Kingdom and Northern Ireland"));
		DXCCList.add(new Country("VTA","VWZ", "India"));
		DXCCList.add(new Country("VXA","VYZ", "Canada"));
		DXCCList.add(new Country("VZA","VZZ", "Australia"));
		DXCCList.add(new Country("WAA","WZZ", "United States of America"));
		DXCCList.add(new Country("XAA","XIZ", "Mexico"));
		DXCCList.add(new Country("XJA","XOZ", "Canada"));
		DXCCList.add(new Country("XPA","XPZ", "Denmark"));
		DXCCList.add(new Country("XQA","XRZ", "Chile"));
		DXCCList.add(new Country("XSA","XSZ", "China"));
		DXCCList.add(new Country("XTA","XTZ", "Burkina Faso"));
		DXCCList.add(new Country("XUA","XUZ", "Cambodia (Kingdom of)"));
		DXCCList.add(new Country("XVA","XVZ", "Viet Nam (Socialist Republic of)"));
		DXCCList.add(new Country("XWA","XWZ", "Lao People's Democratic Republic"));
		DXCCList.add(new Country("XXA","XXZ", "Portugal"));
		DXCCList.add(new Country("XYA","XZZ", "Myanmar (Union of)"));
		DXCCList.add(new Country("Y2A","Y9Z", "Germany (Federal Republic of)"));
		DXCCList.add(new Country("YAA","YAZ", "Afghanistan (Islamic State of)"));
		DXCCList.add(new Country("YBA","YHZ", "Indonesia "));
		DXCCList.add(new Country("YIA","YIZ", "Iraq"));
		DXCCList.add(new Country("YJA","YJZ", "Vanuatu"));
		DXCCList.add(new Country("YKA","YKZ", "Syrian Arab Republic"));
		DXCCList.add(new Country("YLA","YLZ", "Latvia"));
		DXCCList.add(new Country("YMA","YMZ", "Turkey"));
		DXCCList.add(new Country("YNA","YNZ", "Nicaragua"));
		DXCCList.add(new Country("YOA","YRZ", "Romania"));
		DXCCList.add(new Country("YSA","YSZ", "El Salvador"));
		DXCCList.add(new Country("YTA","YUZ", "Yugoslavia"));
		DXCCList.add(new Country("YVA","YYZ", "Venezuela"));
		DXCCList.add(new Country("YZA","YZZ", "Yugoslavia"));
		DXCCList.add(new Country("Z2A","Z2Z", "Zimbabwe"));
		DXCCList.add(new Country("Z3A","Z3Z", "The Former Yugoslav Republic of Macedonia"));
		DXCCList.add(new Country("ZAA","ZAZ", "Albania"));
		DXCCList.add(new Country("ZBA","ZJZ", "Gibraltar (ZB2) United Kingdom of Great Britain and Northern Ireland"));
		DXCCList.add(new Country("ZKA","ZMZ", "New Zealand"));
		DXCCList.add(new Country("ZNA","ZOZ", "United Kingdom and Northern Ireland"));
		DXCCList.add(new Country("ZPA","ZPZ", "Paraguay"));
		DXCCList.add(new Country("ZQA","ZQZ", "United Kingdom and Northern Ireland"));
		DXCCList.add(new Country("ZRA","ZUZ", "South Africa"));
		DXCCList.add(new Country("ZVA","ZZZ", "Brazil"));
	}

}
