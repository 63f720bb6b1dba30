/* Stand-in for the game's native library "app" (the Cocos2d-x game that nativerpg loads with
 * System.loadLibrary("app")). The real one is built from the game's C++ sources, which this
 * project does not hold; this empty library lets the Java side load and run. */
void app_stand_in(void) {}
