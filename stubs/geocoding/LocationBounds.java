// Stand-in for the geocoding plugin's GeographicBounds (com.baseflow.geocoding): the box a place
// name is looked up in, by its lower-left and upper-right corners.
package geocoding;

public final class LocationBounds {
    public final double lowerLeftLatitude;
    public final double lowerLeftLongitude;
    public final double upperRightLatitude;
    public final double upperRightLongitude;

    public LocationBounds(double lowerLeftLatitude, double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude) {
        this.lowerLeftLatitude = lowerLeftLatitude;
        this.lowerLeftLongitude = lowerLeftLongitude;
        this.upperRightLatitude = upperRightLatitude;
        this.upperRightLongitude = upperRightLongitude;
    }
}
