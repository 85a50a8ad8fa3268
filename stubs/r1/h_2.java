// Stand-in for a Google Play services exception of the advertising-id client (services unavailable here), under the name the app uses.
package r1;

public class h_2 extends Exception {
}
