package de.obnoro.quarry;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "full";
    public static final String APPLICATION_ID = "de.obnoro.quarry.mod";
    public static final String BUILD_TYPE = "mod";
    public static final int VERSION_CODE = 140;
    public static final String VERSION_NAME = "v122-full-mod.140";

    public static final String PLATFORM_ABI = "e01480e57b4476a789b42744be9870d6bca9350cd8c099c104f2f76e1c51623e";
    public static final String UPDATE_BASE_URL = "https://updates.example/";
    public static final boolean UPDATE_TEST = false;
    public static final int STARTER_API = 1;
    public static final String BUNDLE_PUBKEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEM3GCU3EGNwFHBidwn5nPmFgW18QpninErKeqy8QT3EmMN3dPxgQl5k80P+faMzjqU3eiyD5dyzE8w6rZ5fU4Rw==";
}
