package io.github.gardenix;

public final class R {
    private R() {}

    public static final class string {
        public static final int app_name = 2131755084;

        private string() {}

    }

}
