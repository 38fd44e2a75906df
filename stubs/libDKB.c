/*
 * Stand-in for libDKB.so, the game's own native library packed in the APK, which is not rebuilt
 * here. It holds nothing: it lets System.loadLibrary("DKB") load a library on this machine.
 */
