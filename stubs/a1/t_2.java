// Stand-in for the ad SDK's request configuration (not served by any registry here): built by its
// builder from the setting that CustomApplication gives; a stand-in has no use for the setting.
package a1;

public class t_2 {

    private t_2() {
    }

    public static class a_2 {

        public a_2 b(int setting) {
            return this;
        }

        public t_2 a() {
            return new t_2();
        }
    }
}
