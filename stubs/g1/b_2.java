// Stand-in for the ad SDK's initialisation status (not served by any registry here).
package g1;

public class b_2 {
}
