/*
 * Projects geodetic latitude and longitude in degrees to New Zealand Transverse Mercator easting
 * and northing in metres. The constructor sets the GRS80 ellipsoid and NZTM parameters and derives
 * the eccentricities once. convertToNztm then applies Transverse Mercator series about the central
 * meridian, using meridianArcLength for the distance along the meridian.
 */
package nz.co.norrarex.gridref;

public final class NztmProjection {
                                       // radian = degree / degreesPerRadian
 private double pi = 3.1415926535898;
 private double twoPi = pi * 2;
 private double degreesPerRadian = 57.295779513082195;

 private double semiMajorAxis;
 private double inverseFlattening;
 private double centralMeridian;
 private double originLatitude;
 private double scaleFactor;
 private double falseEasting;
 private double falseNorthing;
 private double scaleDivisor;

 private double flattening;
 private double eccentricitySquared;
 private double secondEccentricitySquared;
 private double originArcLength;

 public NztmProjection() {
  semiMajorAxis = 6378137.0;
  inverseFlattening = 298.257222101;
  centralMeridian = 3.0194196059501968;     // 173 degrees, in radians
  originLatitude = 0.0;
  scaleFactor = 0.9996;
  falseEasting = 1600000.0;
  falseNorthing = 10000000.0;
  scaleDivisor = 1.0;

  flattening = ( 1 / inverseFlattening );
  eccentricitySquared = ( 2 * flattening - flattening * flattening );
  secondEccentricitySquared = eccentricitySquared / ( 1 - eccentricitySquared );
  // With an origin latitude of 0 this is 0, because every sine term and the linear term vanish.
  originArcLength = meridianArcLength( originLatitude );
 }

 /**
  * Distance along the meridian from the equator to a latitude given in radians, computed from a
  * series in the eccentricity squared.
  */
 private double meridianArcLength( double latitude ) {
  double a0 = 1 - eccentricitySquared / 4 - 3 * (eccentricitySquared*eccentricitySquared) / 64
                - 5 * (eccentricitySquared*eccentricitySquared*eccentricitySquared) / 256;
  double a2 = 0.375 * ( eccentricitySquared + (eccentricitySquared*eccentricitySquared) / 4
              + 15 * (eccentricitySquared*eccentricitySquared*eccentricitySquared) / 128 );
  double a4 = 0.05859375 * ( (eccentricitySquared*eccentricitySquared)
              + 3 * (eccentricitySquared*eccentricitySquared*eccentricitySquared) / 4 );
  double a6 = (35 * (eccentricitySquared*eccentricitySquared*eccentricitySquared)) / 3072;
  double length = semiMajorAxis * ( a0 * latitude - a2 * Math.sin( 2 * latitude ) + a4 * Math.sin( 4 * latitude )
                  - a6 * Math.sin( 6 * latitude ) );
  return length;
 }

 public final double[] convertToNztm( double longitude, double latitude ) {
  double deltaLong = 0.0;
  double Northing = 0.0;
  double Easting = 0.0;

  // Both inputs arrive in degrees and are divided into radians.
  latitude = latitude / degreesPerRadian;
  longitude = longitude / degreesPerRadian;

  deltaLong = ( longitude - centralMeridian );

  // Wraps the offset into the range plus or minus pi. For example, longitude -179 degrees first
  // gives about -6.144 rad, then 0.140 rad, which is 8 degrees east of 173.
  while ( deltaLong > pi ) {
   deltaLong -= twoPi;
  }

  while ( deltaLong < -pi ) {
   deltaLong += twoPi;
  }

  double meridianArcLength = meridianArcLength( latitude );

  double sinLat = Math.sin( latitude );
  double alpha = 1 - eccentricitySquared * sinLat * sinLat;
  // nth is the prime-vertical radius of curvature, rho is the meridian radius, and psi is their
  // ratio, which the series terms use.
  double nth = semiMajorAxis / Math.sqrt( alpha );
  double rho = ( 1 - eccentricitySquared ) * nth / alpha;
  double psi = nth / rho;

  double cosLat = Math.cos( latitude );
  double A = cosLat * deltaLong;
  double A2 = A * A;

  double tanLat = sinLat / cosLat;
  double T2 = tanLat * tanLat;
  double T4 = T2 * T2;
  double T6 = T2 * T4;

  // Both results are series in A, the longitude offset times the cosine of latitude. scaleDivisor
  // is 1.0, so dividing by it changes nothing, and the false easting or northing is added last.
  Easting = deltaLong * ( scaleFactor * nth ) * cosLat * ( ( ( ( 61 - 479 * T2 + 179 * T4 - T6 ) / 5040 * A2
            + ( ( ( 4 * ( 1 - 6 * T2 ) * psi + ( 1 + 8 * T2 ) ) * psi - 2 * T2 ) * psi + T4 ) / 120 ) * A2
            + ( psi - T2 ) / 6 ) * A2 + 1 ) / scaleDivisor + falseEasting;

  Northing = ( ( ( ( ( 4 * psi + 1 ) * psi - T2 ) / 24
             + ( ( ( ( ( 8 * ( 11 - 24 * T2 ) * psi - 28 * ( 1 - 6 * T2 ) ) * psi + ( 1 - 32 * T2 ) ) * psi - 2 * T2 ) * psi + T4 ) / 720
             + ( 1385 - 3111 * T2 + 543 * T4 - T6 ) / 40320 * A2 ) * A2 ) * A2 + 0.5 ) * A2 * ( nth * tanLat )
             + meridianArcLength - originArcLength ) * scaleFactor / scaleDivisor + falseNorthing;

  // Easting comes first, which is the order updateLocationDisplay reads.
  return new double[] { Easting, Northing };
 }

}
