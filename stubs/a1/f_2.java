// Stand-in for the ad SDK's ad request (not served by any registry here): a default request, built
// by its builder.
package a1;

public class f_2 {

    private f_2() {
    }

    public static class a_2 {

        public f_2 c() {
            return new f_2();
        }
    }
}
