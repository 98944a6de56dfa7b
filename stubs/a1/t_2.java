// Stand-in for the ad SDK's request configuration (not served by any registry here): holds the one
// setting that CustomApplication gives through the builder.
package a1;

public class t_2 {

    private final int setting;

    private t_2(int setting) {
        this.setting = setting;
    }

    public static class a_2 {

        private int setting;

        public a_2 b(int setting) {
            this.setting = setting;
            return this;
        }

        public t_2 a() {
            return new t_2(setting);
        }
    }
}
