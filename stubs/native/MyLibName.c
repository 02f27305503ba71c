/*
 * Stand-in for the native library "MyLibName" that uk.ixtevio.loadlib.LoadLib loads.
 * LoadLib calls no native function, so the library only has to exist and load.
 * scripts/prepare-android.sh builds it into target/native for the tests and the example.
 */
