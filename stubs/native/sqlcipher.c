/*
 * Stand-in for SQLCipher's native library libsqlcipher.so, for the Robolectric runs only.
 * sqlcipher-android ships it for Android ABIs only, so DatabaseProvider's
 * System.loadLibrary("sqlcipher") would fail on a Linux JVM. The Kotlin stand-ins under
 * stubs/net/zetetic/database/sqlcipher do the database work on Android's own SQLite and call
 * nothing native, so this library is empty: it only has to load. scripts/android-build.sh
 * compiles it into target/native/libsqlcipher.so, which surefire puts on java.library.path.
 */
